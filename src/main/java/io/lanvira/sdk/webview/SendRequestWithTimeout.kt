package io.lanvira.sdk.webview

import android.webkit.ValueCallback
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal suspend inline fun <reified R, reified T : LanviraIFrameSuccessResponse> RealWebViewHandler.sendRequestWithTimeout(
    request: LanviraIFrameRequest<R>,
    timeout: Long,
    mfaToken: String,
): IFrameResponse<T> {
    // A Ready request is sent without waiting for readiness; every other event waits for it first.
    if (request.event != LanviraEventType.Ready) {
        val readyResult = awaitReady()
        // Any failure from awaitReady is reported as a ready timeout, whatever its cause.
        if (readyResult.exceptionOrNull() != null) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    // An encoding failure becomes an error result instead of an exception.
    val serializedRequest =
        try {
            json.encodeToString<LanviraIFrameRequest<R>>(request)
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            null
        }
    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // Events that manage the MFA token themselves don't need it synced first.
    if (request.event != LanviraEventType.SetMfaToken &&
        request.event != LanviraEventType.ClearMfa &&
        request.event != LanviraEventType.Ready
    ) {
        syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // Expiry throws TimeoutCancellationException, a CancellationException, which the outer
        // catch turns into request_timed_out.
        withTimeout(timeout) {
            val channel = Channel<String>()
            // Registered before dispatch so the channel is already stored under request.id before
            // a reply can come back.
            requestToStringResponseChannelMap[request.id] = channel
            // WebView.evaluateJavascript must be called on the main thread.
            withContext(Dispatchers.Main) {
                // The serialized JSON is inlined as a JavaScript object literal for the message
                // data.
                val action = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                printInternalLog("Dispatching event: $action")

                webView.evaluateJavascript(
                    action,
                    object : ValueCallback<String> {
                        // Only logs the script's return value; the iframe's answer arrives through
                        // the channel.
                        override fun onReceiveValue(value: String) {
                            printLog("Performed lanvira i frame request received value: $value")
                        }
                    },
                )
            }

            val receivedMessageString = channel.receive()

            printLog("Received webview result! $receivedMessageString")

            try {
                // A raw substring test: any reply containing "error" anywhere is decoded as an
                // error response.
                if (receivedMessageString.contains("error")) {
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
                    val response = json.decodeFromString<T>(receivedMessageString)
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
    } catch (e: CancellationException) {
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out.",
        )
    }
}
