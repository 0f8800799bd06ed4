/*
 * Holds the sign-transaction RPC reply.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads the signed transaction string from the JSON key signed_transaction.
 */
@Serializable
internal data class WalletApiEthereumSignTransactionRpcResponseData(
    @SerialName("signed_transaction")
    val signedTransaction: String
)
