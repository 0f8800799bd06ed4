package io.lanvira.wallet.ethereum

/**
 * http is required but may be empty; webSocket defaults to null.
 */
data class RpcUrl(val http: List<String>, val webSocket: List<String>? = null)
