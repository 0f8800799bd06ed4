package io.lanvira.wallet

import kotlinx.serialization.Serializable

/**
 * Every param is a String, so other values need string encoding first.
 */
@Serializable
internal data class JsonRpcRequest(
    val method: String,
    val params: List<String>,
    val id: String,
    val jsonrpc: String
)
