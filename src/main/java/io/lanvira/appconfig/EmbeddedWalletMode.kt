/*
 * Lists the embedded wallet modes. Each one is encoded and decoded by its hyphenated @SerialName
 * string, not by its Kotlin constant name.
 */
package io.lanvira.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EmbeddedWalletMode {
    @SerialName("legacy-embedded-wallets-only")
    LegacyEmbeddedWalletsOnly,

    @SerialName("user-controlled-server-wallets-only")
    UserControlledServerWalletsOnly
}
