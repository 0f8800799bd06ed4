/*
 * Creates the Preferences DataStore that holds user signer keys in a fixed file under the app's
 * files directory, wrapped in UserSignerKeyDataStoreHolder. The binding supplies one app-scoped
 * instance from an Android Context.
 */
package io.lanvira.wallet.nativesigner

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.emptyPreferences
import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides
import okio.Path.Companion.toPath

interface UserSignerKeyDataStoreBindings {
    /**
     * Scoped so that one DataStore serves this file, since DataStore must not have two active
     * instances on the same file.
     */
    @KmpAppScope
    @Provides
    fun provideUserSignerKeyDataStore(context: Context): UserSignerKeyDataStoreHolder =
        createUserSignerKeyDataStore(
            producePath = { context.filesDir.resolve(userSignerKeyDataStoreFileName).absolutePath },
        )
}

/**
 * producePath is only called when DataStore first needs the file.
 */
fun createUserSignerKeyDataStore(producePath: () -> String): UserSignerKeyDataStoreHolder {
    val dataStore =
        PreferenceDataStoreFactory.createWithPath(
            corruptionHandler =
                ReplaceFileCorruptionHandler {
                    // A corrupted file is replaced with empty preferences, losing stored keys
                    // instead of failing reads.
                    emptyPreferences()
                },
            produceFile = { producePath().toPath() },
        )
    return UserSignerKeyDataStoreHolder(dataStore)
}

internal const val userSignerKeyDataStoreFileName = "user-signer-key.preferences_pb"
