package io.lanvira.auth.internal

import io.lanvira.auth.persistence.InternalAuthSessionTokens

internal interface MutableInternalAuthStateRepository : InternalAuthStateRepository {
    /**
     * Updates the internal auth state of this repository
     */
    suspend fun updateInternalAuthState(internalAuthState: InternalAuthState)

    /**
     * May return null; callers must handle having no persisted session tokens.
     */
    suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens?
}
