package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * The "response" part of a WebAuthn registration credential, as the platform returns it.
 */
@Serializable
data class AuthenticatorAttestationResponse(
    val clientDataJSON: String,
    val attestationObject: String,
    val transports: List<String>? = null,
    val publicKeyAlgorithm: Int? = null,
    val publicKey: String? = null,
    val authenticatorData: String? = null,
)
