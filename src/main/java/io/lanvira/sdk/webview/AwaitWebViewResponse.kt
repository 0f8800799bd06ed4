package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString

/**
 * Webview-bridge primitive: registers a request id against
 * [RealWebViewHandler.requestToStringResponseChannelMap], dispatches the
 * serialized payload via [sendRequestToWebView], suspends on the
 * correlated channel until the iframe responds, and decodes the response
 * into an [IFrameResponse] of the success/error shape.
 *
 * Side effects:
 * - Adds an entry keyed by [LanviraIFrameRequest.id] to
 *   [RealWebViewHandler.requestToStringResponseChannelMap].
 * - Dispatches the request to the WebView via
 *   `withContext(Dispatchers.Main)`.
 * - Suspends on the correlated channel.
 *
 * @param request Used only for its [LanviraIFrameRequest.id] to key the
 *   response channel.
 * @param serializedRequest The envelope JSON dispatched into the WebView.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend inline fun <reified R : LanviraIFrameSuccessResponse> RealWebViewHandler.awaitWebViewResponse(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String,
): IFrameResponse<R> {
    // The channel is registered before dispatch so the response, matched by request id, has
    // somewhere to be delivered.
    val responseChannel = Channel<String>()
    requestToStringResponseChannelMap[request.id] = responseChannel
    // WebView access has to happen on the main thread. Only the dispatch runs there, and the wait
    // below does not.
    withContext(Dispatchers.Main) {
        sendRequestToWebView(serializedRequest)
    }
    // There is no timeout here. This suspends until a response arrives or the caller is cancelled.
    val result = responseChannel.receive()
    printLog("Received webview result! $result")
    return try {
        // Any response with a top-level "error" key is treated as the error shape, whatever R
        // is.
        if (isErrorReply(result)) {
            val response = json.decodeFromString<LanviraIFrameErrorResponse>(result)
            printErrorLog("Error received in post message! $response")
            IFrameResponse.Error(
                type = response.error.type,
                message = response.error.message,
            )
        } else {
            // Because the function is inline with a reified R, the concrete response serializer is
            // resolved at each call site.
            val response = json.decodeFromString<R>(result)
            printLog("Success received in post message! $response")
            IFrameResponse.Success(response)
        }
    } catch (e: Exception) {
        printErrorLog(
            "We don't support the response type structure in the received message! Message: $result" +
                ".\nError: ${e.message}",
        )
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized",
        )
    }
}
