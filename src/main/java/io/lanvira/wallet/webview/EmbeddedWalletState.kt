package io.lanvira.wallet.webview

/**
 * Either connected, holding the wallet's entropy id, or disconnected.
 */
internal sealed interface EmbeddedWalletState {
    @JvmInline
    value class Connected(val entropyId: String) : EmbeddedWalletState
    data object Disconnected : EmbeddedWalletState
}
