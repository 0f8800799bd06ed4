/*
 * Serializable payload holding a single signature string, keyed by its property name.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaSignMessageResponseData(
    val signature: String
)
