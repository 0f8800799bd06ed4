package io.lanvira.sdk.webview

import android.webkit.ValueCallback

/**
 * Used with evaluateJavascript to log the return value of the evaluated javascript.
 */
internal class EvaluateTransactionResultCallback(
    private val handler: RealWebViewHandler,
) : ValueCallback<String> {
    /**
     * This only logs. The value may be null and is the script's result, not the iframe reply.
     */
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
