/*
 * Holds an additional signer's signer_id and optional override_policy_ids, which is null when the
 * field is missing from decoded JSON.
 */
package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalSignerResponse(
    @SerialName("signer_id")
    val signerId: String,
    @SerialName("override_policy_ids")
    val overridePolicyIds: List<String>? = null
)
