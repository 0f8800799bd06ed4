/*
 * Serializable passkey assertion result whose @SerialName annotations map the snake_case JSON keys
 * raw_id, authenticator_attachment and client_extension_results onto camelCase properties.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, authenticatorAttachment is the only property with a default, so it alone may be
 * missing from the JSON.
 */
@Serializable
internal data class ApiPasskeyAuthenticationResponse(
    val type: String,
    val id: String,
    @SerialName("raw_id")
    val rawId: String,
    val response: ApiAuthenticatorAssertionResponse,
    @SerialName("authenticator_attachment")
    val authenticatorAttachment: String? = null,
    @SerialName("client_extension_results")
    val clientExtensionResults: ApiClientExtensionResults,
)
