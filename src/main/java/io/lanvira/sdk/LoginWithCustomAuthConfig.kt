package io.lanvira.sdk

/**
 * Supplies the custom-auth token; LanviraImpl passes it to customAuth.setTokenProvider.
 */
data class LoginWithCustomAuthConfig(
    val tokenProvider: suspend () -> String?
)
