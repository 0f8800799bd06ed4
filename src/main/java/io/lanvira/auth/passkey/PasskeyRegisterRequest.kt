package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for passkey registration and for linking a passkey.
 */
@Serializable
internal data class PasskeyRegisterRequest(
    @SerialName("authenticator_response") val authenticatorResponse: ApiPasskeyRegistrationResponse,
    @SerialName("relying_party") val relyingParty: String,
)
