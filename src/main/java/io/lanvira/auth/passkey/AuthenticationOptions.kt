package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * WebAuthn request options in the platform's JSON form, handed to [PasskeyHandler.getCredential]
 * once encoded. The allowed credentials go out under the WebAuthn key "allowCredentials".
 */
@Serializable
internal data class AuthenticationOptions(
    val challenge: String,
    val rpId: String,
    val timeout: Long? = null,
    val userVerification: String? = null,
    @SerialName("allowCredentials") val allowedCredentials: List<CredentialDescriptor>? = null,
)
