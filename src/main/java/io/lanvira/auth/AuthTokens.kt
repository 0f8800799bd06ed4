package io.lanvira.auth

/**
 * The token pair a session refresh starts from; data class equality makes it usable as a map key.
 */
internal data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
)
