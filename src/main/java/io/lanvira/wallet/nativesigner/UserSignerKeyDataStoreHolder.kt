/*
 * Holds a single Preferences DataStore as its only property.
 */
package io.lanvira.wallet.nativesigner

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

data class UserSignerKeyDataStoreHolder(
    val dataStore: DataStore<Preferences>,
)
