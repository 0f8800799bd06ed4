/*
 * Logs the result string the WebView returns after evaluating the event script that dispatchEvent
 * sends.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class ReceiveValueCallback(private val handler: RealWebViewHandler) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
