package io.lanvira.wallet

import kotlinx.serialization.Serializable

/**
 * Private to this file; every param is a String, so other values need string encoding first.
 */
@Serializable
private data class JsonRpcRequest(
    val method: String,
    val params: List<String>,
    val id: String,
    val jsonrpc: String
)
