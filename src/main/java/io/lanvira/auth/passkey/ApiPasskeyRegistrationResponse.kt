/*
 * Serializable record of a passkey registration credential, nesting the attestation response and
 * extension results.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to properties via SerialName; a missing authenticator_attachment
 * decodes as null.
 */
@Serializable
internal data class ApiPasskeyRegistrationResponse(
    val type: String,
    val id: String,
    @SerialName("raw_id")
    val rawId: String,
    val response: ApiAuthenticatorAttestationResponse,
    @SerialName("authenticator_attachment")
    val authenticatorAttachment: String? = null,
    @SerialName("client_extension_results")
    val clientExtensionResults: ApiClientExtensionResults,
)
