/*
 * Provider functions for the kotlin-inject graph that expose each Real implementation under its
 * public Ethereum interface, returning the receiver unchanged.
 */
package io.lanvira.wallet.ethereum

import me.tatarka.inject.annotations.Provides

internal interface EmbeddedEthereumWalletBindings {
    @Provides
    public fun RealEmbeddedEthereumWallet.bind(): EmbeddedEthereumWallet = this

    @Provides
    public fun RealEmbeddedEthereumWalletFactory.bind(): EmbeddedEthereumWalletFactory =
        this

    @Provides
    public fun RealEmbeddedEthereumWalletProvider.bind(): EmbeddedEthereumWalletProvider = this
}
