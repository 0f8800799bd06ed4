/*
 * Declares the suspending wallet RPC calls: one Ethereum request and three Solana signing
 * operations over raw bytes. Every call takes the embedded wallet details and an access token and
 * returns a Result wrapping a typed response.
 */
package io.lanvira.wallet.rpc

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse

internal interface WalletRpcExecutor {
    suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<EthereumRpcResponse>

    suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignMessageResponse>

    /**
     * Only this call takes a cluster; rpcUrl and sendOptions default to null, so callers may omit
     * them.
     */
    suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String? = null,
        sendOptions: SendOptions? = null,
    ): Result<SolanaSignAndSendTransactionResponse>

    /**
     * Unlike sign-and-send, signing a transaction takes no cluster, URL or send options.
     */
    suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse>
}
