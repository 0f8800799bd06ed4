/*
 * Holds one success flag, serialized by kotlinx.serialization under the key "success".
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
data class DelegateWalletsResponseData(val success: Boolean)
