package io.lanvira.wallet.rpc

import kotlinx.serialization.Serializable

/**
 * An Ethereum JSON-RPC call for the wallet iframe; params are positional strings.
 */
@Serializable
internal data class EthereumRpcRequestBody(
    override val method: String,
    override val params: List<String>,
) : RpcRequestInfo
