package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed transaction, in the given encoding (base64).
 */
@Serializable
internal data class WalletApiSolanaSignTransactionRpcResponse(
    @SerialName("signed_transaction")
    val signedTransaction: String,
    val encoding: String,
)
