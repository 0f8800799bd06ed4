/*
 * Holds the Ethereum send-transaction RPC reply.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Key transaction_id maps to transactionId; hash and caip2 keep their property names.
 */
@Serializable
internal data class WalletApiEthereumSendTransactionRpcResponseData(
    @SerialName("transaction_id")
    val transactionId: String,
    val hash: String,
    val caip2 : WalletApiCAIP2
)
