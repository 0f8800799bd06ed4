package io.lanvira.wallet.walletApi.crud

import io.lanvira.wallet.ChainType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A wallet as the Wallet API returns it from create, get and update; a missing
 * additional_signers key decodes to null.
 */
@Serializable
data class WalletApiWalletResponse(
    val id: String,
    val address: String,
    @SerialName("chain_type")
    val chainType: ChainType,
    @SerialName("additional_signers")
    val additionalSigners: List<AdditionalSignerResponse>? = null,
)
