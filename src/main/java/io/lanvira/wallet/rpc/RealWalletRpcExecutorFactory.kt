package io.lanvira.wallet.rpc

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.di.Named
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import me.tatarka.inject.annotations.Inject

/**
 * Picks the executor from the app's embedded wallet mode, as wallet creation does: server wallets
 * sign through the Wallet API, legacy embedded wallets through the web view.
 */
@Inject
internal class RealWalletRpcExecutorFactory(
    private val appConfigRepository: AppConfigRepository,
    @Named(RealWebViewWalletRpcExecutor.diQualifierName) private val lazyWebViewWalletRpcExecutor: Lazy<WalletRpcExecutor>,
    @Named(RealWalletApiRpcExecutor.diQualifierName) private val lazyWalletApiRpcExecutor: Lazy<WalletRpcExecutor>,
) : WalletRpcExecutorFactory {

    /**
     * Both executors are Lazy, so only the one that is picked is built. When the app config cannot
     * be loaded, the wallet's own stack decides: TEE wallets live on the server.
     */
    override suspend fun create(embeddedWalletDetails: EmbeddedWalletDetails): WalletRpcExecutor {
        val mode = appConfigRepository.loadAppConfig().getOrNull()?.embeddedWalletConfig?.mode
        return when (mode) {
            EmbeddedWalletMode.UserControlledServerWalletsOnly -> lazyWalletApiRpcExecutor.value
            EmbeddedWalletMode.LegacyEmbeddedWalletsOnly -> lazyWebViewWalletRpcExecutor.value
            null -> when (embeddedWalletDetails.lanviraStack) {
                LanviraStack.TEE -> lazyWalletApiRpcExecutor.value
                LanviraStack.OnDevice -> lazyWebViewWalletRpcExecutor.value
            }
        }
    }
}
