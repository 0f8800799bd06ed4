/*
 * Holds one publicKey string, serialized by kotlinx.serialization under the key "publicKey".
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
data class CreateSolanaWalletResponseData(val publicKey: String)
