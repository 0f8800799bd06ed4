package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalLinkedAccount

/**
 * Wallet management operations for embedded wallets
 */
internal interface WebViewWalletConnector {
    /**
     * Wait for the connection of a specific imported embedded wallet.
     * @param wallet The imported embedded wallet to wait for
     */
    suspend fun awaitImportedWalletConnect(wallet: InternalLinkedAccount.EmbeddedWalletAccount): Result<AuthenticatedAndConnectedState>

    /**
     * Check if recovery/connection operations must be performed before wallet can be usable
     */
    suspend fun requiresConnection(): Boolean

    /**
     * Launch asynchronous connection of primary embedded wallet in background.
     */
    fun connectPrimaryEmbeddedWalletInBackgroundIfNeeded()

    /**
     * Await connection of the primary embedded wallet.
     */
    suspend fun awaitPrimaryEmbeddedWalletConnected(): Result<AuthenticatedAndConnectedState>
}
