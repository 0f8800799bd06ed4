package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * EIP-712 typed data as eth_signTypedData_v4 takes it. domain and message stay raw JSON, since
 * their fields depend on types.
 */
@Serializable
data class EthereumTypedDataV4(
    val types: Map<String, List<Field>>,
    val primaryType: String,
    val domain: JsonObject,
    val message: JsonObject,
) {
    /**
     * One member of a struct type, e.g. {"name":"wallet","type":"address"}.
     */
    @Serializable
    data class Field(
        val name: String,
        val type: String,
    )
}
