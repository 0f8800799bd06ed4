/*
 * Declares the operations an embedded wallet offers: Ethereum JSON-RPC calls, Solana message and
 * transaction signing, and wallet creation per chain. The chain-specific calls take an
 * EmbeddedWalletDetails naming the wallet to act for, and every suspending call reports its
 * outcome as a Result.
 */
package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse

/**
 * Low-level interface for functions supported by embedded wallets across chains.
 */
interface EmbeddedWalletManager {
    fun switchChain(chain: EthereumChain)

    fun connectWalletIfNeeded()

    /**
     * Unlike ethereumRpc, this takes no wallet details, so the implementation decides which wallet
     * answers the request.
     */
    suspend fun performJsonRpc(request: EthereumRpcRequest): Result<EthereumRpcResponse>

    suspend fun ethereumRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest
    ): Result<EthereumRpcResponse>

    suspend fun solanaSignMessageRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray
    ): Result<SolanaSignMessageResponse>

    suspend fun solanaSignTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray
    ): Result<SolanaSignTransactionResponse>

    /**
     * rpcUrl and sendOptions default to null here, and Kotlin applies these defaults to every
     * override, which cannot restate them.
     */
    suspend fun solanaSignAndSendTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String? = null,
        sendOptions: SendOptions? = null,
    ): Result<SolanaSignAndSendTransactionResponse>

    suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String>

    suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String>
}
