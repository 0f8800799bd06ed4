package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWallet

/**
 * Represents an embedded Solana wallet that can perform Solana blockchain operations.
 *
 * This interface provides access to Solana-specific wallet operations through the provider,
 * supporting transaction signing, message signing, and transaction submission.
 */
interface EmbeddedSolanaWallet : EmbeddedWallet {
    /**
     * Provider for Solana wallet operations.
     *
     * Use this to perform Solana-specific operations like transaction signing,
     * message signing, and RPC interactions.
     */
    val provider: EmbeddedSolanaWalletProvider
}
