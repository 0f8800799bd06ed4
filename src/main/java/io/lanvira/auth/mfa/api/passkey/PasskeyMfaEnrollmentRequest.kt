/*
 * Serializable passkey MFA enrollment body whose fields map to the snake_case JSON keys.
 */
package io.lanvira.auth.mfa.api.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyMfaEnrollmentRequest(
    @SerialName("credential_ids")
    val credentialIds: List<String>,
    @SerialName("remove_for_login")
    val removeForLogin: Boolean,
)
