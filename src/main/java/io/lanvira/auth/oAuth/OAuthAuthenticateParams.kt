package io.lanvira.auth.oAuth

/**
 * Private to this file, so nothing else in the package can construct it.
 */
private data class OAuthAuthenticateParams(
    val provider: OAuthProvider,
    val authorizationCode: String,
    val codeVerifier: String,
    val stateCode: String,
)
