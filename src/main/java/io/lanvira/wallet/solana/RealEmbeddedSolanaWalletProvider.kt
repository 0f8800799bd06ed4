/*
 * Each signing method logs an internal line, calls the manager's matching Solana RPC with the
 * stored details, and maps a success to one string field of the response.
 */
package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * Every call goes to the manager with this provider's wallet details; the manager's failures are
 * returned unchanged.
 */
@Inject
internal class RealEmbeddedSolanaWalletProvider(
    @Assisted private val embeddedWalletDetails: EmbeddedWalletDetails,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val lanviraLogger: LanviraLogger,
) : EmbeddedSolanaWalletProvider {

    override suspend fun signTransaction(transaction: ByteArray): Result<String> {
        lanviraLogger.internal("Solana signTransaction requested")
        // A success is mapped to the response's signedTransaction.
        return embeddedWalletManager.solanaSignTransactionRpc(embeddedWalletDetails, transaction)
            .map { it.signedTransaction }
    }

    override suspend fun signMessage(message: ByteArray): Result<String> {
        lanviraLogger.internal("Solana signMessage requested")
        // A success is mapped to the response's signature.
        return embeddedWalletManager.solanaSignMessageRpc(embeddedWalletDetails, message)
            .map { it.signature }
    }

    @Deprecated(
        message = "Use signMessage(ByteArray) instead for better interoperability.",
        replaceWith = ReplaceWith("signMessage(message.toByteArray())"),
        level = DeprecationLevel.WARNING,
    )
    /**
     * The string is turned into its UTF-8 bytes and sent through the ByteArray overload, so it is
     * logged and signed along the same path.
     */
    override suspend fun signMessage(message: String): Result<String> =
        signMessage(message.toByteArray())

    override suspend fun signAndSendTransaction(
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<String> {
        lanviraLogger.internal("Solana signAndSendTransaction requested on $cluster")
        // The cluster, rpcUrl and sendOptions are passed on as given. A success is mapped to the
        // returned signature.
        return embeddedWalletManager.solanaSignAndSendTransactionRpc(
            embeddedWalletDetails = embeddedWalletDetails,
            transaction = transaction,
            cluster = cluster,
            rpcUrl = rpcUrl,
            sendOptions = sendOptions,
        ).map { it.signature }
    }
}
