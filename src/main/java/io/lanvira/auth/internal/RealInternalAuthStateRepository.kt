/*
 * Keeps the auth state in a StateFlow that starts as NotReady and mirrors it to
 * AuthSessionDataStore. Each update first saves or clears the stored session, then publishes the
 * new state. If storage throws, the in-memory state is left unchanged.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import me.tatarka.inject.annotations.Inject

@Inject
@KmpAppScope
internal class RealInternalAuthStateRepository(
    private val authSessionDataStore: AuthSessionDataStore,
) : MutableInternalAuthStateRepository {
    private val _internalAuthState = MutableStateFlow<InternalAuthState>(InternalAuthState.NotReady)

    override val internalAuthState: StateFlow<InternalAuthState> = _internalAuthState.asStateFlow()

    override val currentAuthState: InternalAuthState
        get() = internalAuthState.value

    override suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens? {
        // firstOrNull reads only the first stored value and then stops collecting. It returns null
        // if nothing is stored or the flow ends without emitting.
        return authSessionDataStore.internalAuthSessionTokens.firstOrNull()
    }

    override suspend fun updateInternalAuthState(internalAuthState: InternalAuthState) {
        when (internalAuthState) {
            is InternalAuthState.Authenticated -> {
                authSessionDataStore.saveAuthSession(internalAuthState.session)
            }

            InternalAuthState.Unauthenticated -> {
                authSessionDataStore.clearAuthSession()
            }

            // NotReady and AuthenticatedUnverified leave the stored session as it is; only the
            // in-memory state changes.
            InternalAuthState.NotReady -> {
                // Nothing to do here
            }
            InternalAuthState.AuthenticatedUnverified -> {
                // Nothing to do here
            }
        }
        // Publishing after the storage call means collectors never observe a state that storage
        // has not yet applied.
        _internalAuthState.value = internalAuthState
    }
}
