package io.lanvira.sdk.webview

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Opens each window the page asks for (window.open) in a WebView made by [createPopUpWebView].
 */
internal class RealWebChromeClient(
    private val createPopUpWebView: () -> WebView,
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        transport.webView = createPopUpWebView()
        resultMsg.sendToTarget()
        return true
    }
}
