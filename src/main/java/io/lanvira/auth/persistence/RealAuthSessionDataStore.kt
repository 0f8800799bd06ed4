/*
 * Persists one auth session as a serialized string under a single DataStore preference key and
 * exposes it as a flow that emits again whenever the preferences change. Saving writes that key
 * and clearing removes it, so each call changes what the flow emits next.
 */
package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
internal class RealAuthSessionDataStore(
  authSessionDataStoreHolder: AuthSessionDataStoreHolder,
  private val authSessionSerializer: InternalAuthSessionSerializer,
) : AuthSessionDataStore {
  private val dataStore: DataStore<Preferences> = authSessionDataStoreHolder.dataStore

  /**
   * The one key shared by the flow, save and clear; renaming it would leave any value already
   * stored under the old key unread.
   */
  private val authSessionInfo = stringPreferencesKey("auth_session_info")
  /**
   * A missing key maps to null without calling the serializer; otherwise the stored string goes to
   * deserializeOrNull.
   */
  override val internalAuthSessionTokens: Flow<InternalAuthSessionTokens?> =
    authSessionDataStoreHolder.dataStore.data
      .map { prefs -> prefs[authSessionInfo] }
      .map { serialized -> serialized?.let { authSessionSerializer.deserializeOrNull(it) } }

  override suspend fun saveAuthSession(session: InternalAuthSession) {
    // Replaces any earlier session, since only one value is kept per key.
    dataStore.edit { prefs -> prefs[authSessionInfo] = authSessionSerializer.serialize(session) }
  }

  override suspend fun clearAuthSession() {
    dataStore.edit { prefs -> prefs.remove(authSessionInfo) }
  }
}
