/*
 * Holds the access and refresh tokens; the identity token may be null.
 */
package io.lanvira.auth.session.internal

internal data class AuthSessionResponseTokens(
    val token: String,
    val refreshToken: String,
    val identityToken: String?
)
