/*
 * Wraps the preferences DataStore in its own type, giving injection a distinct binding for it.
 */
package io.lanvira.analytics.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

data class ClientAnalyticsIdDataStoreHolder(val dataStore: DataStore<Preferences>)
