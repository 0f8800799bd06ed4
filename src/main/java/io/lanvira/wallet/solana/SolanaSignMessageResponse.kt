package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable

/**
 * Response type for Solana signMessage operations.
 */
@Serializable
data class SolanaSignMessageResponse(
    val signature: String
)
