/*
 * Serializable passkey authentication options, mapping snake_case JSON keys onto properties.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent timeout, user_verification or allow_credentials keys decode to 60000, "preferred" or
 * null.
 */
@Serializable
internal data class ApiAuthenticationOptions(
    val challenge: String,
    @SerialName("rp_id") val rpId: String,
    val timeout: Long? = 60_000,
    @SerialName("user_verification") val userVerification: String? = "preferred",
    @SerialName("allow_credentials") val allowCredentials: List<ApiCredentialDescriptor>? = null,
)
