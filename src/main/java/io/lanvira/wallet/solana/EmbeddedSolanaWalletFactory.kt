/*
 * Builds an EmbeddedSolanaWallet from embedded wallet details without suspending.
 */
package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWalletDetails

internal interface EmbeddedSolanaWalletFactory {
    fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWallet
}
