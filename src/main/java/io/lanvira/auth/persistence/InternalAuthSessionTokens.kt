/*
 * Serializable record of stored access and refresh tokens, login method, and nullable identity
 * token.
 */
package io.lanvira.auth.persistence

import io.lanvira.auth.internal.LoginMethod
import kotlinx.serialization.Serializable

@Serializable
internal data class InternalAuthSessionTokens(
    val accessToken: String,
    val refreshToken: String,
    val loginMethod: LoginMethod,
    val identityToken: String?,
)
