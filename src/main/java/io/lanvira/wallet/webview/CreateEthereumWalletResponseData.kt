/*
 * Holds one address string, serialized by kotlinx.serialization under the key "address".
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
data class CreateEthereumWalletResponseData(val address: String)
