package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable

/**
 * RPC Error types
 */

@Serializable
internal data class SolanaRpcError(
    val code: Int,
    val message: String
)
