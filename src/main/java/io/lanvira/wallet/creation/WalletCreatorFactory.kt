package io.lanvira.wallet.creation

import io.lanvira.appconfig.EmbeddedWalletConfig

/** Wallet creator factory which instantiates a [WalletCreator]. */
interface WalletCreatorFactory {
    /**
     * Instantiates a new [WalletCreator].
     * @param embeddedWalletConfig The embedded wallet config used to instantiate a [WalletCreator].
     * @return A wallet creator.
     */
    suspend fun create(embeddedWalletConfig: EmbeddedWalletConfig): WalletCreator
}
