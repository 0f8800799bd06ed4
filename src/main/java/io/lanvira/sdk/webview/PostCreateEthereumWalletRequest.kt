/*
 * Sends a create-Ethereum-wallet request into the WebView and suspends until its reply arrives,
 * then turns the reply into an IFrameResponse. A fresh channel is stored in
 * requestToStringResponseChannelMap under the request id before the request is dispatched as a
 * window message event. The function then waits on that channel and decodes the reply string
 * either as the error shape or as CreateEthereumWalletResponse.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

internal suspend fun RealWebViewHandler.postCreateEthereumWalletRequest(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    // A default Channel is a rendezvous channel, so the receive below suspends until a sender
    // hands over a reply. It is registered before dispatch so that an early reply already finds
    // it.
    val channel = Channel<String>()
    requestToStringResponseChannelMap[request.id] = channel
    // WebView methods must be called on the main thread, so only the evaluateJavascript call is
    // moved to Dispatchers.Main, and the wait stays on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        // serializedRequest is inlined as a JavaScript object literal: a request encoded as
        // {"id":"a"} gives window.dispatchEvent(new MessageEvent('message', { data:
        // {"id":"a"}}));.
        val action = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
        printInternalLog("Dispatching event: $action")

        webView?.evaluateJavascript(
            action,
            object : ValueCallback<String> {
                // Gets the result of evaluating the script, not the iframe's reply, and only logs
                // it.
                override fun onReceiveValue(value: String) {
                    printLog("Performed lanvira i frame request received value: $value")
                }
            },
        )
    }

    val receivedMessageString = channel.receive()

    printLog("Received webview result! $receivedMessageString")
    return try {
        // Any reply with a top-level "error" key is decoded as an error response; a failed decode
        // in either branch returns response_not_deserializable.
        if (isErrorReply(receivedMessageString)) {
            val errorResponse =
                json.decodeFromString<LanviraIFrameErrorResponse>(
                    receivedMessageString,
                )
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(
                type = errorResponse.error.type,
                message = errorResponse.error.message,
            )
        } else {
            val response =
                json.decodeFromString<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>(
                    receivedMessageString,
                )
            printLog("Success received in post message! $response")
            IFrameResponse.Success(response)
        }
    } catch (e: Exception) {
        printErrorLog(
            "We don't support the response type structure in the received message! Message: $receivedMessageString.\nError: ${e.message}",
        )
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized",
        )
    }
}
