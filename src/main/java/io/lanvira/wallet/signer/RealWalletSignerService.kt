package io.lanvira.wallet.signer

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.LanviraStack

/**
 * Convenience extension to get the `LanviraStack` for an `EmbeddedWallet`.
 *
 * Reads from the wallet's `recoveryMethod` field.
 *
 * @return The `LanviraStack` that manages this wallet's signing operations
 */
val EmbeddedWallet.lanviraStack: LanviraStack
    get() =
        if (this.recoveryMethod == "lanvira-v2" && this.id != null) {
            // TEE only when recoveryMethod is exactly "lanvira-v2" and id is non-null. Every other
            // case, including a null recoveryMethod, is OnDevice.
            LanviraStack.TEE
        } else {
            LanviraStack.OnDevice
        }
