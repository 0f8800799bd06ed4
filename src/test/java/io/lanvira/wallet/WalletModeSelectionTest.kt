/*
 * Checks that RealWalletCreatorFactory returns the creator that matches the app config's embedded
 * wallet mode. Two separate NamedCreator instances are told apart by identity with assertSame, not
 * by their results. The wallet API creator is passed as a Lazy the test keeps, so it can show that
 * picking the legacy mode never builds that creator.
 */
package io.lanvira.wallet

import io.lanvira.appconfig.EmbeddedWalletConfig
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.wallet.creation.RealWalletCreatorFactory
import io.lanvira.wallet.creation.WalletCreator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class WalletModeSelectionTest {
    /**
     * Returns fixed successes. The tests never call these methods, since only the instance is
     * compared.
     */
    private class NamedCreator : WalletCreator {
        override suspend fun createEthereumWallet(accessToken: String, existingSolanaWalletAddress: String?) =
            Result.success("eth")
        override suspend fun createSolanaWallet(accessToken: String, existingEthereumWalletAddress: String?) =
            Result.success("sol")
        override suspend fun createAdditionalEthereumWallet(
            accessToken: String,
            hdWalletIndex: Int,
            entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
        ) = Result.success("eth-$hdWalletIndex")
        override suspend fun createAdditionalSolanaWallet(
            accessToken: String,
            hdWalletIndex: Int,
            entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
        ) = Result.success("sol-$hdWalletIndex")
    }

    @Test
    fun appConfigModePicksTheWalletCreator() = runBlocking {
        val webView = NamedCreator()
        val walletApi = NamedCreator()
        // Kept as its own variable so isInitialized can be checked after the legacy-mode create.
        val lazyWalletApi = lazy { walletApi }
        // The first Lazy supplies the WebView creator and the second the wallet API creator, as
        // the two assertions below show.
        val factory = RealWalletCreatorFactory(lazy { webView }, lazyWalletApi)

        assertSame(webView, factory.create(EmbeddedWalletConfig(EmbeddedWalletMode.LegacyEmbeddedWalletsOnly)))
        // Only the creator for the mode in use is built.
        assertFalse(lazyWalletApi.isInitialized())
        assertSame(walletApi, factory.create(EmbeddedWalletConfig(EmbeddedWalletMode.UserControlledServerWalletsOnly)))
    }
}
