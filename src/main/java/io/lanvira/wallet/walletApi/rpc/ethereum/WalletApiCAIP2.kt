package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * A CAIP-2 chain identifier.
 */
@Serializable(with = WalletApiCAIP2Serializer::class)
@Suppress("detekt:MagicNumber")
class WalletApiCAIP2(private val caip2String: String) {
    /**
     * The namespace component of the CAIP-2 chain identifier, i.e. 'eip155' in `eip155:1`.
     */
    val namespace: String get() = caip2String.split(":")[0]

    /**
     * The reference component of the CAIP-2 chain identifier, i.e. '1' in `eip155:1`.
     */
    val reference: String get() = caip2String.split(":")[1]

    /**
     * Bypasses the CAIP-2 pattern check; forEip155Chain gives "eip155:137" for 137, and a negative
     * id gives "eip155:-1".
     */
    private constructor(namespace: String, reference: String) : this("$namespace:$reference")

    /**
     * fromString is the only path here that checks the pattern; the public constructor takes any
     * string as given.
     */
    companion object {
        // Matches "namespace:reference" as defined by CAIP-2
        private val CAIP2_REGEX = Regex("^[-a-z0-9]{3,8}:[-_a-zA-Z0-9]{1,32}$")

        /**
         * Attempts to parse a CAIP2 string into a WalletApiCAIP2 object.
         * @param string The string to parse.
         * @return A WalletApiCAIP2 object, or null if the string is invalid.
         */
        fun fromString(string: String): WalletApiCAIP2? =
            if (string.matches(CAIP2_REGEX)) WalletApiCAIP2(string) else null

        /**
         * Create a [WalletApiCAIP2] which references an Ethereum chain ID
         * @param chainId The Ethereum chain ID to format in CAIP-2 canonical format
         * @return The CAIP-2 identifier, e.g. 'eip155:1'
         */
        @Suppress("detekt:MagicNumber")
        fun forEip155Chain(chainId: Int) = WalletApiCAIP2("eip155", chainId.toString())
    }

    /**
     * The canonical string representation of the CAIP-2 chain identifier.
     */
    override fun toString(): String = caip2String

    /**
     * Equality is by exact string, so "eip155:A" and "eip155:a" differ even though both pass the
     * pattern.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WalletApiCAIP2) return false
        return caip2String == other.caip2String
    }

    override fun hashCode(): Int = caip2String.hashCode()
}
