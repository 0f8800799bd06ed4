/*
 * Return a NoNetworkException failure without running block only when the state is Disconnected,
 * while Connected or Unknown run it. The first reads the manager's current state.
 */
package io.lanvira.network

inline fun <R> NetworkStateManager.failIfNetworkConfirmedDisconnectedElse(block: () -> Result<R>): Result<R> {
    if (current.isConfirmedDisconnected()) {
        return Result.failure(NoNetworkException)
    }
    return block()
}

inline fun <R> NetworkState.failIfNetworkConfirmedDisconnectedElse(block: () -> Result<R>): Result<R> {
    if (isConfirmedDisconnected()) {
        return Result.failure(NoNetworkException)
    }
    return block()
}
