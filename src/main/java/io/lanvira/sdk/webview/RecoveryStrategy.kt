package io.lanvira.sdk.webview

import io.lanvira.wallet.ChainType

/**
 * What the handler does, for the wallets of the given chains, while the iframe is still attached
 * and the WebView is about to be torn down. The returned block performs it.
 */
internal fun interface RecoveryStrategy {
    operator fun invoke(chainTypes: Set<ChainType>): suspend () -> Unit
}
