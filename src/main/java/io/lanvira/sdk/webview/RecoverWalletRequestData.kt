/*
 * Serializable payload holding an access token, an entropy id and that id's verifier.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class RecoverWalletRequestData (
    val accessToken: String,
    val entropyId: String,
    val entropyIdVerifier: String,
)
