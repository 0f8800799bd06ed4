package io.lanvira.wallet

/**
 * Picked by EmbeddedWalletDetails.lanviraStack, where OnDevice is the fallback.
 */
enum class LanviraStack {
    OnDevice,
    TEE
}
