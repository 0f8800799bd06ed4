/*
 * Serializable result of a Solana sign-and-send RPC call, holding the hash and caip2 strings.
 */
package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * transactionId maps to the snake_case key transaction_id and becomes null when that key is
 * absent.
 */
@Serializable
internal data class WalletApiSolanaSignAndSendTransactionRpcResponse(
    val hash: String,
    val caip2: String,
    @SerialName("transaction_id") val transactionId: String? = null,
)
