/*
 * Decoded JSON-RPC reply; result and error default to null, so either may be absent.
 */
package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaRpcResponse(
    val result: String? = null,
    val error: SolanaRpcError? = null,
    val id: String,
    val jsonrpc: String,
)
