/*
 * Serializable JSON body for the passkey MFA verify call, pairing the authenticator's response
 * with an optional relying party value.
 */
package io.lanvira.auth.mfa.api.passkey

import io.lanvira.auth.passkey.ApiPasskeyAuthenticationResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyMfaVerifyRequest(
    @SerialName("authenticator_response") val authenticatorResponse: ApiPasskeyAuthenticationResponse,
    @SerialName("relying_party") val relyingParty: String?,
)
