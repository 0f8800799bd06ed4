/*
 * Logs the value that evaluateJavascript returns after a dispatch; the iframe's actual reply never
 * passes through here.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class ConnectWalletResultCallback(
    private val handler: RealWebViewHandler,
) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
