/*
 * Logs the value the WebView returns after evaluating a dispatched script; the value is otherwise
 * unused.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class EvaluateJsCallback(private val handler: RealWebViewHandler) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
