/*
 * Holds the embedded wallet mode, stored under the serialized key mode.
 */
package io.lanvira.appconfig

import kotlinx.serialization.Serializable

@Serializable
data class EmbeddedWalletConfig(
    val mode: EmbeddedWalletMode
)
