package io.lanvira.sdk.webview

/**
 * Helper class to dispatch the [serializedRequest] to the iFrame. Fire and forget event with no response.
 * However, we will be injecting the [EvaluateTransactionResultCallback] to get the return value (used
 * internally for debugging purposes).
 */
internal class DispatchTransactionEvent(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) {
    operator fun invoke() {
        // The serialized request is inserted raw as a JavaScript object literal, so it must be
        // valid JSON. The listener reads it from event.data.
        val jsStatement = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

        handler.printInternalLog("Dispatching event: $jsStatement")

        // The result callback is for logging only. The signed transaction reply arrives through
        // the response channel.
        handler.webView?.evaluateJavascript(
            jsStatement,
            EvaluateTransactionResultCallback(handler),
        )
    }
}
