/*
 * Bundles one user with access, refresh and identity tokens; only identityToken may be null.
 */
package io.lanvira.auth.internal

internal data class InternalAuthSession(
    val user: InternalLanviraUser,
    val accessToken: String,
    val refreshToken: String,
    val identityToken: String?,
    val loginMethod: LoginMethod,
)
