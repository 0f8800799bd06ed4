/*
 * Implements the WebView ValueCallback by logging the JavaScript evaluation result through the
 * handler, without parsing it.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class WebViewResultCallback(
    private val handler: RealWebViewHandler
) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
