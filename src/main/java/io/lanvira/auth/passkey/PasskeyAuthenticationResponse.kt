package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Response structure containing the WebAuthn authentication (assertion) data
 */
@Serializable
data class PasskeyAuthenticationResponse(
    val type: String,
    val id: String,
    val rawId: String,
    val response: AuthenticatorAssertionResponse,
    val authenticatorAttachment: String? = null,
    val clientExtensionResults: Map<String, String> = emptyMap(),
)
