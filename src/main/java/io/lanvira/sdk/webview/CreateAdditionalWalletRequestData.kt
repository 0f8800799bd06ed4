/*
 * Flat serializable payload pairing an access token and entropy values with an HD wallet index.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateAdditionalWalletRequestData(
    val accessToken: String,
    val chainType: String,
    val entropyId: String,
    val entropyIdVerifier: String,
    val hdWalletIndex: Int,
)
