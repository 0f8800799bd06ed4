package io.lanvira.wallet.ethereum

/**
 * urls is required but may be empty; websockets defaults to null.
 */
data class RpcUrl(val urls: List<String>, val websockets: List<String>? = null)
