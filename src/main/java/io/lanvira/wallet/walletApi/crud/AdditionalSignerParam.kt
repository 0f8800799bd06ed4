/*
 * Holds one additional signer's signer_id and optional override_policy_ids; when
 * override_policy_ids is absent from input JSON it defaults to null.
 */
package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalSignerParam(
    @SerialName("signer_id")
    val signerId: String,
    @SerialName("override_policy_ids")
    val overridePolicyIds: List<String>? = null
)
