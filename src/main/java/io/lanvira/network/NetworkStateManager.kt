/*
 * Exposes the current connectivity state plus streams of changes and restorations.
 */
package io.lanvira.network

import kotlinx.coroutines.flow.Flow

interface NetworkStateManager {
    val current: NetworkState

    fun observeNetworkChanges(): Flow<NetworkState>

    fun observeNetworkRestored(): Flow<Unit>
}
