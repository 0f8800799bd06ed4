package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * The response to a secp256k1 sign RPC request.
 * @property signature The signature over the hash
 */
@Serializable
internal data class WalletApiEthereumSecp256k1SignRpcResponse(
    val signature: String,
)
