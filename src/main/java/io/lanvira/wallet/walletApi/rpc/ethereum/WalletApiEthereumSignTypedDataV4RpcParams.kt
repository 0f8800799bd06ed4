/*
 * Wraps the v4 typed data to sign, and gives it the serialized field name typed_data.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletApiEthereumSignTypedDataV4RpcParams(
    @SerialName("typed_data") val typedData: EthereumTypedDataV4,
)
