/*
 * Serializable JSON-RPC request; params is a raw JsonElement, so it fits any method's argument
 * shape.
 */
package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class SolanaRpcRequest(
    val method: String,
    val params: JsonElement,
    val id: String,
    val jsonrpc: String,
)
