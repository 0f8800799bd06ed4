/*
 * Immutable data class of user identity strings, encodable and decodable by kotlinx.serialization.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

@Serializable
internal data class UserInfo(
    val id: String,
    val name: String,
    val displayName: String,
)
