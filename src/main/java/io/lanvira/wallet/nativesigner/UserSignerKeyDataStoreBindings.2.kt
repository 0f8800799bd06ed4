package io.lanvira.wallet.nativesigner

import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.PreferencesFactory
import okio.Path.Companion.toPath

/**
 * producePath is only invoked when DataStore first needs the file.
 */
fun createUserSignerKeyDataStore(producePath: () -> String): UserSignerKeyDataStoreHolder {
    val dataStore =
        PreferenceDataStoreFactory.createWithPath(
            corruptionHandler =
                ReplaceFileCorruptionHandler {
                    // A corrupt preferences file is replaced with empty preferences, so any stored
                    // key is lost rather than failing every read.
                    PreferencesFactory.createEmpty()
                },
            produceFile = { producePath().toPath() },
        )
    return UserSignerKeyDataStoreHolder(dataStore)
}

internal const val userSignerKeyDataStoreFileName = "user-signer-key.preferences_pb"
