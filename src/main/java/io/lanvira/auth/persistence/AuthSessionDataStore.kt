/*
 * Contract for saving an auth session, observing its stored tokens as a nullable flow, and
 * clearing it.
 */
package io.lanvira.auth.persistence

import io.lanvira.auth.internal.InternalAuthSession
import kotlinx.coroutines.flow.Flow

internal interface AuthSessionDataStore {
    suspend fun saveAuthSession(session: InternalAuthSession)
    val internalAuthSessionTokens: Flow<InternalAuthSessionTokens?>
    suspend fun clearAuthSession()
}
