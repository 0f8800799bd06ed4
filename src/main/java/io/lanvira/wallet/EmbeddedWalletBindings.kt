/*
 * Maps each concrete wallet implementation to the interface that other code injects, using
 * kotlin-inject provider functions that simply return their receiver. A component implementing
 * this interface also inherits the Ethereum, Solana, native-signer and key-datastore bindings it
 * extends. Bindings marked with the app scope share one instance within that component. Qualifier
 * names keep the two wallet-creator implementations and the two RPC-executor implementations
 * apart.
 */
package io.lanvira.wallet

import io.lanvira.di.KmpAppScope
import io.lanvira.di.Named
import io.lanvira.wallet.creation.RealWalletApiWalletCreator
import io.lanvira.wallet.creation.RealWalletCreatorFactory
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletBindings
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.NativeSignerBindings
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreBindings
import io.lanvira.wallet.nativesigner.UserSignerKeyStore
import io.lanvira.wallet.rpc.RealWalletApiRpcExecutor
import io.lanvira.wallet.rpc.RealWalletRpcExecutorFactory
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.signer.RealWalletSignerService
import io.lanvira.wallet.signer.WalletSignerService
import io.lanvira.wallet.solana.EmbeddedSolanaWalletBindings
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.walletApi.RealWalletApiRepository
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.WebViewWalletConnector

import me.tatarka.inject.annotations.Provides

internal interface EmbeddedWalletBindings : EmbeddedEthereumWalletBindings, EmbeddedSolanaWalletBindings, NativeSignerBindings, UserSignerKeyDataStoreBindings {
    /**
     * Scoped, so the repository and any state it holds are shared by every consumer in the
     * app-scoped component.
     */
    @KmpAppScope
    @Provides
    fun RealEmbeddedWalletRepository.bind(): EmbeddedWalletRepository {
        return this
    }

    @KmpAppScope
    @Provides
    fun RealEmbeddedWalletManager.bind(): EmbeddedWalletManager {
        return this
    }

    /**
     * Unlike the scoped entries above, this binding adds no scope of its own.
     */
    @Provides
    fun RealUserSignerKeyStore.bind(): UserSignerKeyStore {
        return this
    }

    @Provides
    fun RealWalletCreatorFactory.bind(): WalletCreatorFactory {
        return this
    }

    @Named(RealWebViewWalletCreator.diQualifierName)
    @Provides
    fun RealWebViewWalletCreator.bind(): WalletCreator {
        return this
    }

    @Named(RealWalletApiWalletCreator.diQualifierName)
    @Provides
    fun RealWalletApiWalletCreator.bind(): WalletCreator {
        return this
    }

    @Provides
    fun RealWalletMigration.bind(): WalletMigration {
        return this
    }

    @Provides
    fun RealWalletApiRepository.bind(): WalletApiRepository {
        return this
    }

    @Provides
    fun RealWalletRpcExecutorFactory.bind(): WalletRpcExecutorFactory {
        return this
    }

    /**
     * Pairs with the web-view executor below: both provide WalletRpcExecutor and are told apart
     * only by these qualifier names.
     */
    @Named(RealWalletApiRpcExecutor.diQualifierName)
    @Provides
    fun RealWalletApiRpcExecutor.bind(): WalletRpcExecutor {
        return this
    }

    @Provides
    fun RealWalletSignerService.bind(): WalletSignerService {
        return this
    }

    @Provides
    fun RealJsonCanonicalizer.bind(): JsonCanonicalizer {
        return this
    }

    /**
     * App-scoped, so one connector instance is reused across the component.
     */
    @KmpAppScope
    @Provides
    fun RealWebViewWalletConnector.bind(): WebViewWalletConnector {
        return this
    }

    @Named(RealWebViewWalletRpcExecutor.diQualifierName)
    @Provides
    fun RealWebViewWalletRpcExecutor.bind(): WalletRpcExecutor {
        return this
    }
}
