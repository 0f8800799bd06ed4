/*
 * Hands every string that page JavaScript passes to postMessage straight to the constructor's
 * callback.
 */
package io.lanvira.sdk.webview

import android.webkit.JavascriptInterface

class LanviraJavascriptInterface(private val onMessageReceived: (String) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) {
        onMessageReceived(message)
    }
}
