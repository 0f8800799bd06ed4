/*
 * Checks that are true only for a definite state, never for Unknown.
 */
package io.lanvira.network

fun NetworkState.isConfirmedDisconnected(): Boolean {
    return this is NetworkState.Disconnected
}

fun NetworkState.isConfirmedConnected(): Boolean {
    return this is NetworkState.Connected
}
