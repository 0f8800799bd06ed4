package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parameters for the Solana sign message RPC request.
 *
 * @property message The message to sign, in the given encoding
 * @property encoding The encoding of the message; always serialized and required when decoding
 */
@Serializable
internal data class WalletApiSolanaSignMessageRpcParams(
    val message: String,
    @Required
    val encoding: MessageEncoding = MessageEncoding.BASE64,
) {
    @Serializable
    enum class MessageEncoding {
        /**
         * Sent on the wire as lowercase "base64", the same string the sign transaction params use
         * as their default.
         */
        @SerialName("base64")
        BASE64,
    }
}
