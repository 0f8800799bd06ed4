/*
 * Three connectivity states; Unknown counts as neither confirmed connected nor disconnected.
 */
package io.lanvira.network

sealed interface NetworkState {
    data object Connected : NetworkState

    data object Disconnected : NetworkState

    data object Unknown : NetworkState
}
