/*
 * Serializable user record carrying id, name and display name, all required strings.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * displayName maps to the serialized key display_name; id and name keep their property names.
 */
@Serializable
internal data class ApiUserInfo(
    val id: String,
    val name: String,
    @SerialName("display_name") val displayName: String,
)
