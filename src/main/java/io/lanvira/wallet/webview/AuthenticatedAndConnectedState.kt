package io.lanvira.wallet.webview

/**
 * What a successful connect hands back: the session's access token and the connected wallet's
 * entropy id.
 */
internal data class AuthenticatedAndConnectedState(
    val accessToken: String,
    val entropyId: String,
)
