/*
 * Runs in a fixed order: load the app config, read the current auth state, then pick the user's
 * on-device embedded wallets. Only when the mode is server wallets, the user is signed in and at
 * least one on-device wallet exists does any delegation start. The HD group and then each imported
 * wallet go through delegate one after another. Every attempt adds one Result to a list, and the
 * list is folded into a single WalletMigrationResult.
 */
package io.lanvira.wallet.migration

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.lanviraStack
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.webview.AuthenticatedAndConnectedState
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

/**
 * When the app uses server wallets, hands the user's on-device wallets over by delegation through
 * the wallet iframe. HD wallets are delegated together under the primary wallet; each imported
 * wallet has its own entropy and is delegated on its own.
 */
@Inject
internal class RealWalletMigration(
    private val appConfigRepository: AppConfigRepository,
    private val logger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val webViewHandler: WebViewHandler,
    private val webViewWalletConnector: WebViewWalletConnector,
) : WalletMigration {

    override suspend fun migrateIfNeeded(): WalletMigrationResult {
        // A config that fails to load ends the run as Failure with that error, before any wallet
        // is examined.
        val appConfig = appConfigRepository.loadAppConfig().getOrElse {
            return WalletMigrationResult.Failure(it)
        }
        if (appConfig.embeddedWalletConfig.mode != EmbeddedWalletMode.UserControlledServerWalletsOnly) {
            return WalletMigrationResult.NotRequired
        }
        // The auth state is read once, as it is at this moment; a state that is not Authenticated
        // counts as NotRequired, not as a failure.
        val authState = internalAuthStateRepository.internalAuthState.value as? InternalAuthState.Authenticated
            ?: return WalletMigrationResult.NotRequired

        val linkedAccounts = authState.session.user.linkedAccounts
        // Wallets on the TEE stack are left out, as are linked accounts that are not embedded
        // wallets.
        val onDeviceWallets = linkedAccounts
            .filterIsInstance<InternalLinkedAccount.EmbeddedWalletAccount>()
            .filter { it.lanviraStack == LanviraStack.OnDevice }
        if (onDeviceWallets.isEmpty()) return WalletMigrationResult.NotRequired

        logger.internal("Wallet migration: delegating ${onDeviceWallets.size} on-device wallet(s)")
        // partition puts the imported wallets first; for example, three on-device wallets of which
        // one is imported give one imported wallet and two HD wallets.
        val (importedWallets, hdWallets) = onDeviceWallets.partition { it.imported }
        val results = mutableListOf<Result<Unit>>()

        if (hdWallets.isNotEmpty()) {
            // The primary wallet is looked up among all linked accounts, not only the filtered
            // ones. When it is null, a failure is recorded without connecting, and the imported
            // wallets are still tried.
            val primaryWallet = linkedAccounts.primaryWalletForEntropyInfo()
            results += if (primaryWallet == null) {
                Result.failure(EmbeddedWalletException("Primary wallet for entropy is null"))
            } else {
                delegate(primaryWallet, hdWallets) { webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected() }
            }
        }
        // Each imported wallet is both the root and the only delegated wallet of its own call,
        // with its own connect step.
        importedWallets.forEach { wallet ->
            results += delegate(wallet, listOf(wallet)) { webViewWalletConnector.awaitImportedWalletConnect(wallet) }
        }

        // The list holds the HD group's result first and then the imported wallets' results in
        // order, so firstError follows that order.
        val firstError = results.firstNotNullOfOrNull { it.exceptionOrNull() }
        return when {
            firstError == null -> WalletMigrationResult.Success
            // For example, if the HD group succeeds and one imported wallet fails, the result is
            // PartialFailure; if every attempt fails, it is Failure.
            results.any { it.isSuccess } -> WalletMigrationResult.PartialFailure(firstError)
            else -> WalletMigrationResult.Failure(firstError)
        }.also { logger.internal("Wallet migration: $it") }
    }

    private suspend fun delegate(
        rootWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        wallets: List<InternalLinkedAccount.EmbeddedWalletAccount>,
        connect: suspend () -> Result<AuthenticatedAndConnectedState>,
    ): Result<Unit> {
        // The wallet must be connected first, because its access token is sent with the
        // delegation; if the connection fails, no delegation request is made.
        val connectedState = connect().getOrElse {
            logger.error("Wallet migration: failed to connect wallet ${rootWallet.address} - ${it.message}")
            return Result.failure(it)
        }
        // The details of every delegated wallet are built against the same root wallet as the
        // root's own details.
        val response = webViewHandler.delegateWallets(
            accessToken = connectedState.accessToken,
            rootWalletDetails = rootWallet.toEmbeddedWalletDetails(rootWallet),
            delegatedWalletsDetails = wallets.map { it.toEmbeddedWalletDetails(rootWallet) },
        )
        // An iframe Error and a Success whose data reports success as false both become failures,
        // each with its own message.
        return when (response) {
            is IFrameResponse.Error -> {
                logger.error("Wallet migration: delegation failed - ${response.message}")
                Result.failure(EmbeddedWalletException(response.message))
            }
            is IFrameResponse.Success ->
                if (response.value.data.success) {
                    Result.success(Unit)
                } else {
                    Result.failure(EmbeddedWalletException("Wallet delegation was not completed."))
                }
        }
    }
}
