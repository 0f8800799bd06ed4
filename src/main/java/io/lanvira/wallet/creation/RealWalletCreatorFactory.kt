/*
 * Picks the WalletCreator for the configured embedded wallet mode: the WebView creator for legacy
 * mode, the wallet API creator for server wallets.
 */
package io.lanvira.wallet.creation

import io.lanvira.appconfig.EmbeddedWalletConfig
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.di.Named

import me.tatarka.inject.annotations.Inject

@Inject
class RealWalletCreatorFactory(
    @Named(RealWebViewWalletCreator.diQualifierName) private val lazyRealWebViewWalletCreator: Lazy<WalletCreator>,
    @Named(RealWalletApiWalletCreator.diQualifierName) private val lazyWalletApiWalletCreator: Lazy<WalletCreator>
) : WalletCreatorFactory {

    override suspend fun create(embeddedWalletConfig: EmbeddedWalletConfig): WalletCreator {
        // Lazy.value builds only the selected creator, on first access; because this when has no
        // else branch, a new mode won't compile until it gets a branch.
        return when (embeddedWalletConfig.mode) {
            EmbeddedWalletMode.LegacyEmbeddedWalletsOnly -> lazyRealWebViewWalletCreator.value
            EmbeddedWalletMode.UserControlledServerWalletsOnly -> lazyWalletApiWalletCreator.value
        }
    }
}
