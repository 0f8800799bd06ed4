/*
 * Builds an Ethereum wallet from the embedded wallet details it receives.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWalletDetails

public interface EmbeddedEthereumWalletFactory {
    public fun create(
        embeddedWalletDetails: EmbeddedWalletDetails
    ): EmbeddedEthereumWallet
}
