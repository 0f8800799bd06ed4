/*
 * Reads and writes the client analytics ID as one string entry in the injected preferences
 * DataStore, one instance per app scope.
 */
package io.lanvira.analytics.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
class RealClientAnalyticsIdDataStore(
  clientAnalyticsIdDataStoreHolder: ClientAnalyticsIdDataStoreHolder,
) : ClientAnalyticsIdDataStore {
  private val dataStore = clientAnalyticsIdDataStoreHolder.dataStore

  /**
   * Entry name inside the preferences file; renaming it orphans IDs already stored under the old
   * name.
   */
  internal val clientAnalyticsIdKey = stringPreferencesKey("client_analytics_id")

  /**
   * Emits on each preferences change; null when the key is absent, for example after
   * clearClientId.
   */
  override val clientId: Flow<String?> =
    dataStore.data.map { preferences -> preferences[clientAnalyticsIdKey] }

  override suspend fun saveClientId(clientAnalyticsId: String) {
    // edit applies the change atomically, replacing any earlier ID.
    dataStore.edit { preferences -> preferences[clientAnalyticsIdKey] = clientAnalyticsId }
  }

  override suspend fun clearClientId() {
    dataStore.edit { preferences -> preferences.remove(clientAnalyticsIdKey) }
  }
}
