/*
 * Wraps the auth-session preferences DataStore in its own injectable type.
 */
package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

data class AuthSessionDataStoreHolder(val dataStore: DataStore<Preferences>)
