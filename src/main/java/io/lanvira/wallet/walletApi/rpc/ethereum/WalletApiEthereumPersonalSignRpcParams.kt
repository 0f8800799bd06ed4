/*
 * Holds a message to sign and its encoding, whose serialized values are "utf-8" and "hex" rather
 * than the constant names.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletApiEthereumPersonalSignRpcParams(
    val message: String,
    val encoding: MessageEncoding,
) {
    @Serializable
    enum class MessageEncoding {
        @SerialName("utf-8")
        UTF8,

        @SerialName("hex")
        HEX,
    }
}
