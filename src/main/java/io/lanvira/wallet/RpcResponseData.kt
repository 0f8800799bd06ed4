/*
 * Serializable shape of a JSON-RPC reply. result and error default to null when absent.
 */
package io.lanvira.wallet

import kotlinx.serialization.Serializable

@Serializable
internal data class RpcResponseData(
    val jsonrpc: String,
    val id: String,
    val result: String? = null,
    val error: RpcError? = null,
) {
    @Serializable
    data class RpcError(
        val code: Int,
        val message: String,
    )
}
