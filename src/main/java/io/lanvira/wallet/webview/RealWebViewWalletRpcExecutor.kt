/*
 * Every RPC first calls ensureConnected and returns its failure as is. Ethereum replies from the
 * iframe are unpacked into an EthereumRpcResponse. Solana message and transaction signing return
 * the handler's Result directly. Sign-and-send chains four steps, each of which returns early on
 * failure: the helper parses the transaction, the iframe signs the message, the helper builds the
 * signed transaction, and the RPC client sends it.
 */
package io.lanvira.wallet.webview

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaCluster.Companion.caip2
import io.lanvira.wallet.solana.SolanaRpcClient
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.solana.SolanaTransactionHelper
import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject

/**
 * Runs wallet RPC for on-device wallets through the web view's wallet iframe. The primary wallet
 * is connected first when the connector requires it; a failed connect is returned unchanged and no
 * request is sent.
 */
@Inject
internal class RealWebViewWalletRpcExecutor(
    private val connector: WebViewWalletConnector,
    private val webViewHandler: WebViewHandler,
    private val logger: LanviraLogger,
    private val transactionHelper: SolanaTransactionHelper,
    private val solanaRpcClient: SolanaRpcClient,
) : WalletRpcExecutor {

    override suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<EthereumRpcResponse> {
        // exceptionOrNull is non-null only on failure, and the return then leaves this method with
        // that same throwable.
        ensureConnected().exceptionOrNull()?.let { return Result.failure(it) }

        return when (val response = webViewHandler.ethereumRpc(accessToken, embeddedWalletDetails, request)) {
            is IFrameResponse.Error -> {
                // Only the method name and the iframe's message are logged, not the request
                // parameters.
                logger.error("Error performing ${request.method}: ${response.message}")
                // The iframe's error text becomes the exception message, so callers see the same
                // text that was logged.
                Result.failure(EmbeddedWalletException(response.message))
            }
            is IFrameResponse.Success -> {
                // The reply is nested as value.data.response; only its method and data are copied
                // out.
                val rpcResponse = response.value.data.response
                Result.success(EthereumRpcResponse(method = rpcResponse.method, data = rpcResponse.data))
            }
        }
    }

    override suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignMessageResponse> {
        ensureConnected().exceptionOrNull()?.let { return Result.failure(it) }
        return webViewHandler.solanaSignMessageRpc(accessToken, embeddedWalletDetails, message)
    }

    override suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse> {
        ensureConnected().exceptionOrNull()?.let { return Result.failure(it) }
        return webViewHandler.solanaSignTransactionRpc(accessToken, embeddedWalletDetails, transaction)
    }

    /**
     * Signs the transaction's message in the iframe, puts the signature into the transaction, and
     * submits it to the cluster's RPC (or rpcUrl when given).
     */
    override suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<SolanaSignAndSendTransactionResponse> {
        ensureConnected().exceptionOrNull()?.let { return Result.failure(it) }

        // The parsed value is the transaction's message bytes, which are what the wallet must
        // sign.
        val messageBytes = transactionHelper.parseTransaction(transaction)
            .getOrElse { return Result.failure(it) } as ByteArray
        // The message-sign RPC is used rather than the transaction-sign RPC, so the iframe returns
        // only a signature over messageBytes.
        val signature = webViewHandler.solanaSignMessageRpc(accessToken, embeddedWalletDetails, messageBytes)
            .getOrElse { return Result.failure(it) }
            .signature
        // The signature arrives as base64 text; a decode failure becomes an
        // EmbeddedWalletException instead of propagating as a thrown exception.
        val signatureBytes = runCatching { Base64.decode(signature) }
            .getOrElse { return Result.failure(EmbeddedWalletException("Invalid signature encoding: ${it.message}")) }
        // The builder gets the decoded signature, the message it covers and the original
        // transaction bytes.
        val signedTransaction = transactionHelper.buildSignedTransaction(signatureBytes, messageBytes, transaction)
            .getOrElse { return Result.failure(it) } as ByteArray

        // The signed bytes are base64-encoded again for sending. On success, the RPC's transaction
        // signature is paired with the cluster's caip2, and a send failure passes through map
        // unchanged.
        return solanaRpcClient.sendTransaction(
            signedTransaction = Base64.encode(signedTransaction),
            cluster = cluster,
            rpcUrl = rpcUrl,
            sendOptions = sendOptions,
        ).map { transactionSignature ->
            SolanaSignAndSendTransactionResponse(signature = transactionSignature, caip2 = cluster.caip2())
        }
    }

    /**
     * Returns success at once when no connection is required. Otherwise it waits for the primary
     * wallet, and map discards the connected value so that only success or failure remains.
     */
    private suspend fun ensureConnected(): Result<Unit> {
        if (!connector.requiresConnection()) return Result.success(Unit)
        return connector.awaitPrimaryEmbeddedWalletConnected().map { }
    }

    companion object {
        /** DependencyInjection qualifier name for this implementation. */
        const val diQualifierName = "WebViewWalletRpcExecutor"
    }
}
