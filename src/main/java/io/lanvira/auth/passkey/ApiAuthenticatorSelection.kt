package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Authenticator selection criteria from the API; every field may be absent.
 */
@Serializable
internal data class ApiAuthenticatorSelection(
    @SerialName("authenticator_attachment") val authenticatorAttachment: String? = null,
    @SerialName("require_resident_key") val requireResidentKey: Boolean? = null,
    @SerialName("resident_key") val residentKey: String? = null,
    @SerialName("user_verification") val userVerification: String? = null,
)
