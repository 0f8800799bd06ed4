/*
 * Root configuration object; its wallet settings are read from the serialized key
 * embedded_wallet_config.
 */
package io.lanvira.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    @SerialName("embedded_wallet_config")
    val embeddedWalletConfig: EmbeddedWalletConfig
)
