/*
 * Holds a single signature string, serialized under the field name signature.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

@Serializable
data class WalletApiEthereumSignTypedDataV4RpcResponse(
    val signature: String,
)
