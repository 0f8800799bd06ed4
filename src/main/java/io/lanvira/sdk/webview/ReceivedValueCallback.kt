/*
 * Logs each value that a WebView JavaScript evaluation reports to this ValueCallback, through the
 * handler's printLog.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class ReceivedValueCallback(
  private val handler: RealWebViewHandler,
) : ValueCallback<String> {
  override fun onReceiveValue(value: String) {
    handler.printLog("Performed lanvira i frame request received value: $value")
  }
}
