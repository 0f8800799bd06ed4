package io.lanvira.wallet.webview

/**
 * Either connected with one wallet address, or disconnected with none.
 */
internal sealed interface EmbeddedWalletState {
    @JvmInline
    value class Connected(val walletAddress: String) : EmbeddedWalletState
    data object Disconnected : EmbeddedWalletState
}
