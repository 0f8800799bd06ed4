/*
 * Dependency-injection bindings that expose each of the five Real Solana implementations as its
 * interface, so a request for the interface receives the concrete instance itself.
 */
package io.lanvira.wallet.solana

import me.tatarka.inject.annotations.Provides

internal interface EmbeddedSolanaWalletBindings {
    @Provides
    fun RealSolanaRpcClient.bind(): SolanaRpcClient = this

    @Provides
    fun RealEmbeddedSolanaWallet.bind(): EmbeddedSolanaWallet = this

    @Provides
    fun RealEmbeddedSolanaWalletProvider.bind(): EmbeddedSolanaWalletProvider = this

    @Provides
    fun RealEmbeddedSolanaWalletFactory.bind(): EmbeddedSolanaWalletFactory = this

    @Provides
    fun RealSolanaTransactionHelper.bind(): SolanaTransactionHelper = this
}
