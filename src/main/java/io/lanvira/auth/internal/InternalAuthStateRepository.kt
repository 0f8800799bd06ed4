/*
 * Exposes authentication state as an observable StateFlow and as a current snapshot.
 */
package io.lanvira.auth.internal

import kotlinx.coroutines.flow.StateFlow

internal interface InternalAuthStateRepository {
    val internalAuthState: StateFlow<InternalAuthState>

    val currentAuthState: InternalAuthState
}
