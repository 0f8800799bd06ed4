package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An unsigned transaction as the Wallet API takes it: quantities as 0x-hex strings, chain_id as a
 * number, snake_case keys. Null fields are left out of the request.
 */
@Serializable
internal data class WalletApiUnsignedEthereumTransaction(
    val from: String? = null,
    val to: String? = null,
    val nonce: String? = null,
    @SerialName("gas_limit")
    val gasLimit: String? = null,
    @SerialName("gas_price")
    val gasPrice: String? = null,
    val data: String? = null,
    val value: String? = null,
    @SerialName("chain_id")
    val chainId: Int? = null,
    val type: Int? = null,
    @SerialName("max_fee_per_gas")
    val maxFeePerGas: String? = null,
    @SerialName("max_priority_fee_per_gas")
    val maxPriorityFeePerGas: String? = null,
)
