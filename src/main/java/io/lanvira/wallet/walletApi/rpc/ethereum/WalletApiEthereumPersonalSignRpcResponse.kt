package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * The response to a personal sign RPC request.
 * @property signature The signature of the message by the wallet
 */
@Serializable
data class WalletApiEthereumPersonalSignRpcResponse(
    val signature: String,
)
