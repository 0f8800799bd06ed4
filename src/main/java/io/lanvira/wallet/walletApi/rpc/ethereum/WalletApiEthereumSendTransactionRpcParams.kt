package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * Serializes the unsigned transaction nested under the single JSON key transaction; the chain goes
 * in the request's caip2.
 */
@Serializable
internal data class WalletApiEthereumSendTransactionRpcParams(
    val transaction: WalletApiUnsignedEthereumTransaction
)
