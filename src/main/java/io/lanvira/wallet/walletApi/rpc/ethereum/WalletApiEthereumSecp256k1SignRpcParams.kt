package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * The 0x-prefixed hash to sign as is, with no message prefix added.
 */
@Serializable
internal data class WalletApiEthereumSecp256k1SignRpcParams(
    val hash: String,
)
