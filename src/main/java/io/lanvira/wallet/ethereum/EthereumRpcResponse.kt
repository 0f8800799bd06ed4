/*
 * Pairs an RPC method name with its result, carried as one string.
 */
package io.lanvira.wallet.ethereum

data class EthereumRpcResponse(
    val method: String,
    val data: String,
)
