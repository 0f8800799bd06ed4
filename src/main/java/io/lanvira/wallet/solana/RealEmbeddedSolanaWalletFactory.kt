/*
 * Turns wallet details into an embedded Solana wallet through the injected creator function.
 */
package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWalletDetails
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealEmbeddedSolanaWalletFactory(
    private val embeddedSolanaWalletCreator: (EmbeddedWalletDetails) -> EmbeddedSolanaWallet,
) : EmbeddedSolanaWalletFactory {
    override fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWallet {
        // Nothing is cached here, so each call runs the creator again.
        return embeddedSolanaWalletCreator(embeddedWalletDetails)
    }
}
