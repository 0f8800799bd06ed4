/*
 * Supplies the auth session DataStore to dependency injection, built at a path in the app's files
 * directory with corrupt data reset to empty.
 */
package io.lanvira.auth.persistence

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

interface DataStoreBindings {

    /**
     * App scoping keeps one instance, since DataStore rejects two active instances on the same
     * file.
     */
    @KmpAppScope
    @Provides
    fun providePreferencesDataStore(context: Context): AuthSessionDataStoreHolder =
        AuthSessionDataStoreHolder(
            createDataStoreWithPath(
                // A corrupted file is replaced with empty preferences.
                corruptionHandler = ReplaceFileCorruptionHandler(
                    produceNewData = { emptyPreferences() },
                ),
                producePath = { context.filesDir.resolve(dataStoreFileName).absolutePath },
            ),
        )
}
