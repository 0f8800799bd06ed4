package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * additional_signers replaces the wallet's whole signer list; an empty list removes them all.
 */
@Serializable
data class WalletApiUpdateWalletRequest(
    @SerialName("additional_signers")
    val additionalSigners: List<AdditionalSignerParam>,
)
