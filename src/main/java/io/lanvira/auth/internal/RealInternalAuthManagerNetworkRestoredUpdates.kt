/*
 * When the network comes back while the auth state is still undetermined, restores the prior
 * session once, then cancels and clears the manager's network-watching job.
 */
package io.lanvira.auth.internal

/** Invokes the network restored updates callback logic. */
internal class RealInternalAuthManagerNetworkRestoredUpdates(
    private val manager: RealInternalAuthManager,
) {
    suspend operator fun invoke() {
        if (manager.authStateRepository.currentAuthState.hasBeenDetermined()) {
            return
        }
        manager.lanviraLogger.debug(
            "Automatically determining user's auth state because network has been restored and auth state had not yet been determined.",
        )
        manager.restorePriorSessionIfNeeded()
        manager.networkUpdatesJob?.cancel()
        manager.networkUpdatesJob = null
    }
}
