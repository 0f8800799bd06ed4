/*
 * Sends one serialized request into the WebView page and suspends until the matching reply
 * arrives, returning it as an IFrameResponse for the ready event. The steps run in a fixed order.
 * First it waits for readiness, except for Ready itself. Then it serializes with the handler's
 * json and syncs the optional MFA token where needed. Last it dispatches and awaits under the
 * timeout. Replies reach this class only through a Channel it puts in the handler's map under the
 * request id. Failures handled here become IFrameResponse.Error values with distinct type strings.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.TimeoutCancellationException

import kotlin.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

/**
 * Performs an IFrame request and retrieves an [IFrameResponse].
 */
internal class IFrameReadyRequestLambda(
    private val request: LanviraIFrameRequest<String?>,
    private val handler: RealWebViewHandler,
    private val timeout: Duration,
) : suspend (String?) -> IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
    override suspend fun invoke(mfaToken: String?): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        // The webview should be ready, unless we're trying to send ready
        if (request.event != LanviraEventType.Ready) {
            // Wait for webview to send "ready" to access the iframe
            if (handler.awaitReady().isFailure) {
                // We don't know the state of the iframe at this stage.
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out.",
                )
            }
        }

        // Encoding failures are turned into null so the single check below yields
        // request_not_serializable.
        val json =
            try {
                handler.json.encodeToString(request)
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }
        if (json == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // SetMfaToken, ClearMfa and Ready skip the token sync; every other event first hands
        // mfaToken, which may be null, to the handler.
        when (request.event) {
            LanviraEventType.SetMfaToken,
            LanviraEventType.ClearMfa,
            LanviraEventType.Ready,
            -> {}
            else -> handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // The timeout covers only dispatch and the reply wait, not the readiness wait above;
            // on expiry the suspended receive is cancelled and the catch returns
            // request_timed_out.
            withTimeout(timeout) {
                awaitReadyResponse(json)
            }
        } catch (timedOut: TimeoutCancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }

    private suspend fun awaitReadyResponse(
        serializedRequest: String,
    ): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        // A rendezvous Channel with no buffer, so receive below suspends until some code sends a
        // reply string on it.
        val resultChannel = Channel<String>()
        // Registered before dispatching so a fast reply can already find the channel by request
        // id.
        handler.requestToStringResponseChannelMap[request.id] = resultChannel

        // WebView.evaluateJavascript must be called on the main thread, so the dispatch switches
        // there and then returns to the caller's context.
        withContext(Dispatchers.Main) {
            // The serialized JSON is spliced in as a JavaScript object literal and delivered to
            // the page's window as a message event.
            val event =
                "window.dispatchEvent(new MessageEvent('message', { data: ${serializedRequest}}));"

            handler.printInternalLog("Dispatching event: $event")
            // If webView is null nothing is dispatched, and the wait below ends only by timeout or
            // by a reply other code sends on the channel.
            handler.webView?.evaluateJavascript(event, EvaluateJsCallback(handler))
        }

        val messageString = resultChannel.receive()
        handler.printLog("Received webview result! $messageString")
        try {
            // Any reply with a top-level "error" key is decoded as an error response.
            return if (handler.isErrorReply(messageString)) {
                val response =
                    handler.json.decodeFromString<LanviraIFrameErrorResponse>(messageString)
                handler.printErrorLog("Error received in post message! $response")
                IFrameResponse.Error(
                    type = response.error.type,
                    message = response.error.message,
                )
            } else {
                val response =
                    handler.json.decodeFromString<LanviraIFrameSuccessResponse.IFrameReadyResponse>(messageString)
                handler.printLog("Success received in post message! $response")
                IFrameResponse.Success(response)
            }
        } catch (e: Exception) {
            handler.printErrorLog(
                "We don't support the response type structure in the received message! Message: " +
                    "$messageString.\nError: ${e.message}",
            )
            // Decoding failures in either branch end here instead of propagating.
            return IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized",
            )
        }
    }
}
