package io.lanvira.sdk.webview

/**
 * Helper class to dispatch the [serializedRequest] to the iFrame. Fire and forget event with no response.
 * However, we will be injecting the [EvaluateJsCallback] to get the return value (used
 * internally for debugging purposes).
 */
internal class DispatchMessageEvent(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) {
    operator fun invoke() {
        // The JSON is spliced in unquoted as an object expression, so the page listener receives
        // the parsed object as event.data.
        val jsStatement = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

        handler.printInternalLog("Dispatching event: $jsStatement")

        // The callback only logs the script result. The real reply comes back through the response
        // channel.
        handler.webView?.evaluateJavascript(
            jsStatement,
            EvaluateJsCallback(handler),
        )
    }
}
