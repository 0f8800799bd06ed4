package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable

/**
 * RPC Error types
 */

@Serializable
private data class SolanaRpcError(
    val code: Int,
    val message: String
)
