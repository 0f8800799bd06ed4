package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Sends a create-additional-wallet request to the WebView and waits for the
 * iframe's answer.
 *
 * The request payload is dispatched to the WebView while a response channel
 * is held in [requestToStringResponseChannelMap] keyed by [request]'s id.
 * If the iframe doesn't respond within [timeout] ms, a `request_timed_out`
 * error is returned.
 *
 * The ready-state gate is skipped for [LanviraEventType.Ready] itself, and the
 * MFA token sync is skipped for [LanviraEventType.Ready],
 * [LanviraEventType.SetMfaToken], and [LanviraEventType.ClearMfa].
 *
 * @param value The MFA token to sync to the iframe before sending [request]
 *   (not synced for `Ready`, `SetMfaToken`, and `ClearMfa` request types).
 * @param request The iframe request envelope.
 * @param timeout Maximum wait in milliseconds for the iframe's response.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun RealWebViewHandler.sendRequestWithTimeout(
    value: String,
    request: LanviraIFrameRequest<CreateAdditionalWalletRequestData>,
    timeout: Long,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
    // Every event except Ready waits for the WebView's ready state first. On failure it returns
    // before serializing, syncing or registering a response channel.
    if (request.event != LanviraEventType.Ready) {
        val result = awaitReady()
        if (result.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }
    // An encoding failure becomes null, so the check below returns an error instead of throwing.
    val postMessageData = try {
        json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (postMessageData == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // The token is synced before dispatch so the iframe already holds it when the request arrives.
    // Events that set or clear the token, and Ready, skip the sync.
    if (request.event != LanviraEventType.SetMfaToken &&
        request.event != LanviraEventType.ClearMfa &&
        request.event != LanviraEventType.Ready
    ) {
        syncMfaTokenToIframe(value)
    }

    // withTimeout throws TimeoutCancellationException, a CancellationException, which the catch
    // below maps to request_timed_out. Cancellation of the caller is reported the same way.
    return try {
        withTimeout(timeout) {
            // The channel is registered inside the timeout block, so the time spent on dispatch
            // and waiting counts toward the limit.
            val responseChannel = Channel<String>()
            requestToStringResponseChannelMap[request.id] = responseChannel

            // Android WebView calls such as evaluateJavascript must run on the main thread.
            withContext(Dispatchers.Main) {
                val message = buildString {
                    append("window.dispatchEvent(")
                    // postMessageData is spliced in as a JSON literal, so the event's data is an
                    // object, not a string.
                    append("new MessageEvent('message', { data: $postMessageData})")
                    append(");")
                }
                printInternalLog("Dispatching event: $message")

                webView.evaluateJavascript(
                    message,
                    EvaluationResultCallback(this@sendRequestWithTimeout),
                )
            }

            val result = responseChannel.receive()
            printLog("Received webview result! $result")

            try {
                // Any raw response containing the text "error" anywhere is decoded as the error
                // shape.
                if (result.contains("error")) {
                    val response = json.decodeFromString<LanviraIFrameErrorResponse>(result)
                    printErrorLog("Error received in post message! $response")
                    IFrameResponse.Error(
                        type = response.error.type,
                        message = response.error.message,
                    )
                } else {
                    val response = json.decodeFromString<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(result)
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
    } catch (e: CancellationException) {
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out.",
        )
    }
}
