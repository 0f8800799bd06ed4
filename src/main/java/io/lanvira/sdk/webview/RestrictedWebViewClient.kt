package io.lanvira.sdk.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.lanvira.logging.LanviraLogger

/**
 * Keeps the wallet WebView on the host it was loaded from: a main-frame navigation to any other
 * host is blocked and logged. Windows the page opens are handled by RealWebChromeClient.
 */
internal open class RestrictedWebViewClient(
    private val logger: LanviraLogger,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val currentHost = view.url?.let { Uri.parse(it).host }
        if (request.isForMainFrame && currentHost != null && request.url.host != currentHost) {
            logger.error("Blocked webview navigation to ${request.url.host}.")
            return true
        }
        return false
    }
}
