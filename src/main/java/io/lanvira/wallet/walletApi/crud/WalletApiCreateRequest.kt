/*
 * Serializable request with one required field, chainType, written under the JSON key chain_type.
 */
package io.lanvira.wallet.walletApi.crud

import io.lanvira.wallet.ChainType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletApiCreateRequest(
    @SerialName("chain_type")
    val chainType: ChainType
)
