package io.lanvira.wallet

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the type of blockchain that a wallet belongs to.
 * 
 * This enum is serialized with the `@SerialName` annotation, using
 * lowercase names in JSON.
 */
@Serializable
enum class ChainType {
    /**
     * The JSON value is this lowercase string, not the Kotlin entry name.
     */
    @SerialName("ethereum")
    Ethereum,

    @SerialName("solana")
    Solana,
}
