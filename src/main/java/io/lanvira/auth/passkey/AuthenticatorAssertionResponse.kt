package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * The "response" part of a WebAuthn authentication credential, as the platform returns it.
 */
@Serializable
data class AuthenticatorAssertionResponse(
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String? = null,
)
