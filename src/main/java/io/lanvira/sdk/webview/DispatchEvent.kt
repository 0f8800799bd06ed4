package io.lanvira.sdk.webview

/**
 * serializedRequest is inserted into the script as-is, so it must already be a valid JavaScript
 * expression such as JSON.
 */
internal fun RealWebViewHandler.dispatchEvent(serializedRequest: String) {
    // This is used to dispatch an event to the webview so that the iframe can receive it.
    // We dispatch a message event to the iframe with the serialized request.
    val event = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

    printInternalLog("Dispatching event: $event")

    webView?.evaluateJavascript(
        event,
        ReceiveValueCallback(this)
    )
}
