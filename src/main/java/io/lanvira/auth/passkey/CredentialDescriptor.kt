package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Identifies one existing credential; transports stay null when unknown.
 */
@Serializable
internal data class CredentialDescriptor(
    val type: String,
    val id: String,
    val transports: List<String>? = null,
)
