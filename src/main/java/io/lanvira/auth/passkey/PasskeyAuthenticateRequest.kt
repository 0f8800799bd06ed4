package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for passkey authentication.
 *
 * - authenticator_response: the authenticator's assertion response
 * - challenge: the challenge the assertion was made for
 * - relying_party: the RP ID
 */
@Serializable
internal data class PasskeyAuthenticateRequest(
    @SerialName("authenticator_response") val authenticatorResponse: ApiPasskeyAuthenticationResponse,
    val challenge: String,
    @SerialName("relying_party") val relyingParty: String
)
