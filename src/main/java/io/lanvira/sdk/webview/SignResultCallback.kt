/*
 * Logs whatever value evaluateJavascript hands back, null included, through the handler's
 * printLog, and does nothing else.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class SignResultCallback(
    private val handler: RealWebViewHandler,
) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
