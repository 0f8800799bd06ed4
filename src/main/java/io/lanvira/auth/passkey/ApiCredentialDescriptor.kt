/*
 * Serializable credential reference holding an id, a type and an optional transports list that
 * defaults to null.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiCredentialDescriptor(
    val id: String,
    val type: String,
    val transports: List<String>? = null,
)
