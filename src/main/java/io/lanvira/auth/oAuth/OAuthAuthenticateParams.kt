package io.lanvira.auth.oAuth

/**
 * What an OAuth redirect yields for the authenticate or link call that follows it.
 */
internal data class OAuthAuthenticateParams(
    val provider: OAuthProvider,
    val authorizationCode: String,
    val codeVerifier: String,
    val stateCode: String,
)
