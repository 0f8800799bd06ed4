package io.lanvira.wallet.walletApi.rpc.ethereum

import java.math.BigInteger

/**
 * An Ethereum JSON-RPC quantity: a non-negative integer, written on the wire as 0x-prefixed hex.
 */
data class Quantity(val value: BigInteger) {
    /**
     * Hex form without leading zeros, so 0 is "0x0" and 255 is "0xff".
     */
    val hexString: String
        get() = "0x" + value.toString(16)

    /**
     * The value as an Int, for small quantities such as chain ids.
     */
    val number: Int
        get() = value.toInt()

    companion object {
        /**
         * Reads "0x"-prefixed hex, or a plain decimal string.
         */
        fun parse(text: String): Quantity =
            if (text.startsWith("0x") || text.startsWith("0X")) {
                Quantity(BigInteger(text.substring(2).ifEmpty { "0" }, 16))
            } else {
                Quantity(BigInteger(text))
            }
    }
}
