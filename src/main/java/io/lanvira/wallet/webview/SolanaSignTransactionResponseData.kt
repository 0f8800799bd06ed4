/*
 * Serializable payload pairing a signed transaction string with its encoding name.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaSignTransactionResponseData(
    @SerialName("signed_transaction")
    val signedTransaction: String,
    val encoding: String
)
