package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user object as the API returns it. Each linked account and MFA method is picked by its
 * "type" field.
 */
@Serializable
internal data class LanviraUserResponse(
    val id: String,
    @SerialName("linked_accounts") val linkedAccounts: List<LinkedAccountResponse> = emptyList(),
    @SerialName("mfa_methods") val mfaMethods: List<MfaMethodResponse> = emptyList(),
)
