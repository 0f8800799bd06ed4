/*
 * Serializable response data with one field, the connected wallet's entropy id.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectWalletResponseData(
    val entropyId: String
)
