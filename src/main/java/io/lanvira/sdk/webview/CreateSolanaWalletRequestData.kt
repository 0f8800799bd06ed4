/*
 * Serializable record pairing an access token with an optional Ethereum address.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateSolanaWalletRequestData(
    val accessToken: String,
    val ethereumAddress: String?,
)
