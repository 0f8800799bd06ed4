/*
 * Creates and uses embedded Ethereum and Solana wallets for the signed-in user. Wallet creation
 * runs inside an authenticated session: a user with no wallet of a chain gets a primary one,
 * linked to the other chain's primary address when there is one, and a user who already has one
 * gets an additional wallet only when the caller allows it. Every creation call loads the app
 * config and builds a creator from its embedded-wallet settings. Signing and RPC calls build an
 * executor for the given wallet, refresh the session for an access token, then delegate to that
 * executor. performJsonRpc instead uses the repository with the chain last set through
 * switchChain.
 */
package io.lanvira.wallet

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryEthereumWalletAccountOrNull
import io.lanvira.auth.internal.primarySolanaWalletAccountOrNull
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEntropyWalletDetails
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails.EntropyWalletDetails
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealEmbeddedWalletManager(
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val webViewWalletConnector: WebViewWalletConnector,
    private val rpcExecutorFactory: WalletRpcExecutorFactory,
    private val lazyLanviraAuth: Lazy<LanviraAuth>,
    private val appConfigRepository: AppConfigRepository,
    private val walletCreatorFactory: WalletCreatorFactory,
    private val embeddedWalletRepository: EmbeddedWalletRepository,
) : EmbeddedWalletManager {

    /**
     * Resolved on first access rather than at construction, so LanviraAuth is not needed while this
     * manager is being built.
     */
    private val lanviraAuth: LanviraAuth
        get() = lazyLanviraAuth.value

    /**
     * Shared state read only by performJsonRpc and written only by switchChain, so any JSON-RPC
     * call made before a switch goes to Mainnet. The wallet-specific ethereumRpc path does not
     * read it.
     */
    private var currentChain: EthereumChain = EthereumChain.Mainnet

    /**
     * The count of embedded Ethereum wallets picks the path: zero gives a primary wallet, and one
     * or more gives an additional wallet whose HD index is that count. For example, a user with 2
     * such wallets and allowAdditional true gets a creation call with hdWalletIndex 2.
     */
    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String> {
        return lanviraAuth.ensureAuthenticated { lanviraSession ->
            val accessToken = lanviraSession.accessToken
            val currentEthereumWalletCount =
                lanviraSession.user.linkedAccounts.embeddedEthereumWalletAccounts().size
            if (currentEthereumWalletCount == 0) {
                val primarySolanaWalletAddress = lanviraSession
                    .user
                    .linkedAccounts
                    .primarySolanaWalletAccountOrNull()
                    ?.address
                // The primary Solana address is null when the user has no Solana wallet, and it is
                // passed on as null.
                createPrimaryEthereumWallet(accessToken, primarySolanaWalletAddress)
            } else {
                // Any additional wallet needs the entropy wallet's details. When none is found,
                // the labelled return leaves only the lambda with a failure, before any config
                // load or creator call.
                val primaryWallet = lanviraSession
                    .user
                    .linkedAccounts
                    .primaryWalletForEntropyInfo()
                    ?: return@ensureAuthenticated Result.failure(
                        EmbeddedWalletException("Primary wallet for entropy is null"),
                    )
                // Gets the existing wallet count, so the count becomes the new wallet's HD index.
                createAdditionalEthereumWalletIfAllowed(
                    allowAdditional,
                    accessToken,
                    currentEthereumWalletCount,
                    primaryWallet.toEntropyWalletDetails(),
                )
            }
        }
    }

    /**
     * Does the same as createEthereumWallet with the chains swapped: embedded Solana wallets are
     * counted, and the primary Ethereum address is what gets linked.
     */
    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String> {
        return lanviraAuth.ensureAuthenticated { lanviraSession ->
            val accessToken = lanviraSession.accessToken
            val currentEmbeddedSolanaWalletCount =
                lanviraSession.user.linkedAccounts.embeddedSolanaWalletAccounts().size
            if (currentEmbeddedSolanaWalletCount == 0) {
                val primaryEmbeddedEthereumWalletAddress = lanviraSession
                    .user
                    .linkedAccounts
                    .primaryEthereumWalletAccountOrNull()
                    ?.address
                createPrimarySolanaWallet(accessToken, primaryEmbeddedEthereumWalletAddress)
            } else {
                val primaryWallet = lanviraSession
                    .user
                    .linkedAccounts
                    .primaryWalletForEntropyInfo()
                    ?: return@ensureAuthenticated Result.failure(
                        EmbeddedWalletException("Primary wallet for entropy is null"),
                    )
                createAdditionalSolanaWalletIfAllowed(
                    allowAdditional,
                    accessToken,
                    currentEmbeddedSolanaWalletCount,
                    primaryWallet.toEntropyWalletDetails(),
                )
            }
        }
    }

    /**
     * Unlike the wallet-specific RPC methods below, this one takes no wallet details and does no
     * session refresh here. It passes the current chain value to the repository.
     */
    override suspend fun performJsonRpc(request: EthereumRpcRequest): Result<EthereumRpcResponse> {
        return embeddedWalletRepository.handleJsonRpc(request, currentChain)
    }

    /**
     * Not suspending and does no network work. It only changes the chain used by later
     * performJsonRpc calls.
     */
    override fun switchChain(chain: EthereumChain) {
        currentChain = chain
        lanviraLogger.debug("Switched to chain → $chain")
    }

    /**
     * The executor is built from the wallet details before the session refresh. So a refresh
     * failure is returned without any RPC being sent, but only after the executor has been
     * created.
     */
    override suspend fun ethereumRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): Result<EthereumRpcResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        // getOrElse is inline, so this return exits ethereumRpc itself and passes the refresh
        // error on unchanged.
        val accessToken = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .getOrElse { return Result.failure(it) }
        return rpcExecutor.performEthRpc(request, embeddedWalletDetails, accessToken)
    }

    /**
     * Uses the same executor, refresh and early-return order as ethereumRpc. The raw message bytes
     * are passed through unchanged.
     */
    override suspend fun solanaSignMessageRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        val accessToken = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .getOrElse { return Result.failure(it) }
        return rpcExecutor.performSolanaSignMessageRpc(message, embeddedWalletDetails, accessToken)
    }

    /**
     * Uses the same order as ethereumRpc. The transaction bytes go to the executor for signing
     * only.
     */
    override suspend fun solanaSignTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        val accessToken = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .getOrElse { return Result.failure(it) }
        return rpcExecutor.performSolanaSignTransactionRpc(transaction, embeddedWalletDetails, accessToken)
    }

    /**
     * Uses the same order as ethereumRpc. The cluster is required, and rpcUrl and sendOptions may
     * be null.
     */
    override suspend fun solanaSignAndSendTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<SolanaSignAndSendTransactionResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        val accessToken = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .getOrElse { return Result.failure(it) }
        // Named arguments keep the two nullable options from being swapped. Both are forwarded as
        // given, and any null is left for the executor to handle.
        return rpcExecutor.performSolanaSignAndSendTransactionRpc(
            transaction = transaction,
            cluster = cluster,
            embeddedWalletDetails = embeddedWalletDetails,
            accessToken = accessToken,
            rpcUrl = rpcUrl,
            sendOptions = sendOptions,
        )
    }

    /**
     * Reads a snapshot of the auth state. The background connect starts only when that state is
     * Authenticated, and in any other state the call does nothing.
     */
    override fun connectWalletIfNeeded() {
        val isAuthenticated = internalAuthStateRepository.internalAuthState.value is InternalAuthState.Authenticated
        if (isAuthenticated) {
            webViewWalletConnector.connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
        }
    }

    /**
     * Loads the app config on every call, with no cached value kept in this class. A config load
     * failure is returned before any creator is built.
     */
    private suspend fun createPrimaryEthereumWallet(
        accessToken: String,
        primarySolanaWalletAddress: String?,
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse { return Result.failure(it) }
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        // Each call builds a fresh creator from the embedded-wallet part of the config.
        return walletCreatorFactory.create(embeddedWalletConfig).createEthereumWallet(
            accessToken = accessToken,
            existingSolanaWalletAddress = primarySolanaWalletAddress,
        )
    }

    /**
     * Mirrors createPrimaryEthereumWallet, passing the primary Ethereum address, which may be
     * null, as the existing address.
     */
    private suspend fun createPrimarySolanaWallet(
        accessToken: String,
        primaryEmbeddedEthereumWalletAddress: String?,
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse { return Result.failure(it) }
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        return walletCreatorFactory.create(embeddedWalletConfig).createSolanaWallet(
            accessToken = accessToken,
            existingEthereumWalletAddress = primaryEmbeddedEthereumWalletAddress,
        )
    }

    /**
     * When allowAdditional is false, the error is logged and a failure is returned, and no config
     * is loaded. The message is the same text that the Solana variant uses.
     */
    private suspend fun createAdditionalEthereumWalletIfAllowed(
        allowAdditional: Boolean,
        accessToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EntropyWalletDetails,
    ): Result<String> {
        return if (allowAdditional) {
            createAdditionalWallet(accessToken, currentWalletCount, entropyWalletDetails)
        } else {
            val errorMessage =
                "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
            lanviraLogger.error(errorMessage)
            Result.failure(EmbeddedWalletException(errorMessage))
        }
    }

    /**
     * Follows the same rule as the Ethereum variant, with the same message when additional wallets
     * are not allowed.
     */
    private suspend fun createAdditionalSolanaWalletIfAllowed(
        allowAdditional: Boolean,
        accessToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EntropyWalletDetails,
    ): Result<String> {
        return if (allowAdditional) {
            createAdditionalSolanaWallet(
                accessToken,
                currentWalletCount,
                entropyWalletDetails,
            )
        } else {
            val errorMessage =
                "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
            lanviraLogger.error(errorMessage)
            Result.failure(EmbeddedWalletException(errorMessage))
        }
    }

    /**
     * The existing count is used directly as the HD index, so two wallets creating at the same
     * count would ask for the same index. The entropy details tie the new wallet to the user's
     * primary entropy wallet.
     */
    private suspend fun createAdditionalWallet(
        accessToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EntropyWalletDetails,
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse { return Result.failure(it) }
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        return walletCreatorFactory.create(embeddedWalletConfig).createAdditionalEthereumWallet(
            accessToken = accessToken,
            hdWalletIndex = currentWalletCount,
            entropyWalletDetails = entropyWalletDetails,
        )
    }

    /**
     * Mirrors createAdditionalWallet, using the current embedded Solana wallet count as the HD
     * index.
     */
    private suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EntropyWalletDetails,
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse { return Result.failure(it) }
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        return walletCreatorFactory.create(embeddedWalletConfig).createAdditionalSolanaWallet(
            accessToken = accessToken,
            hdWalletIndex = currentWalletCount,
            entropyWalletDetails = entropyWalletDetails,
        )
    }
}
