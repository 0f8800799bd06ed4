/*
 * Builds an Ethereum wallet for the given embedded wallet details by passing them to an injected
 * creator function.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWalletDetails
import me.tatarka.inject.annotations.Inject

@Inject
class RealEmbeddedEthereumWalletFactory(
    private val embeddedEthereumWalletCreator: (EmbeddedWalletDetails) -> EmbeddedEthereumWallet,
) : EmbeddedEthereumWalletFactory {
    override fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedEthereumWallet {
        // This class keeps no cache, so whether instances are reused depends only on the creator.
        return embeddedEthereumWalletCreator(embeddedWalletDetails)
    }
}
