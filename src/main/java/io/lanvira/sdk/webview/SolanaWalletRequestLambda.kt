/*
 * Sends a create-Solana-wallet request to the webview and returns its reply as an IFrameResponse
 * for every handled outcome. It checks readiness, serializes the request and syncs the MFA token
 * first. Then, within one timeout, it registers a channel under the request id and dispatches the
 * JSON as a window message event on the main thread. It suspends until a reply string is sent to
 * that channel and decodes the reply as either an error or a success shape.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.TimeoutCancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal suspend fun RealWebViewHandler.solanaWalletRequest(
    mfaToken: String?,
    request: LanviraIFrameRequest<CreateSolanaWalletRequestData>,
    timeout: Long,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>   {
    // Ready requests skip the wait. For other requests, a failed awaitReady returns
    // ready_request_timed_out before anything is posted.
    if (request.event != LanviraEventType.Ready) {
        // Wait for the webview to reach the ready state
        val webViewReadyState = awaitReady()
        if (webViewReadyState.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    // An encoding exception is logged and turned into null, so the next check returns
    // request_not_serializable.
    val jsonData = try {
        // can fail if the request is not serializable
        json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (jsonData == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // The MFA token is synced before every event except SetMfaToken, ClearMfa and Ready.
    if (request.event != LanviraEventType.SetMfaToken &&
        request.event != LanviraEventType.ClearMfa &&
        request.event != LanviraEventType.Ready
    ) {
        syncMfaTokenToIframe(mfaToken)
    }

    try {
        return withTimeout(timeout) {

            val requestId = request.id

            // A Channel created with no capacity is a rendezvous channel, so whoever sends the
            // reply suspends until receive below takes it.
            val responseChannel = Channel<String>()

            // The channel is stored under the request id before the script runs, so a reply
            // arriving during evaluation already has an entry to go to.
            requestToStringResponseChannelMap[requestId] = responseChannel

            // Dispatch the request to the webview on the main thread
            withContext(Dispatchers.Main) {
                // The serialized JSON is spliced in as a JavaScript object literal, so the page's
                // message listeners see it as event.data.
                val code = "window.dispatchEvent(new MessageEvent('message', { data: $jsonData}));"
                printInternalLog("Dispatching event: $code")
                // When webView is null nothing is dispatched, and receive below waits until the
                // timeout cancels it.
                webView?.evaluateJavascript(
                    code
                ) { receivedValue ->
                    printLog("Performed lanvira i frame request received value: $receivedValue")
                }
            }

            // Suspends until a message is received
            val webViewResult = responseChannel.receive()

            printLog("Received webview result! $webViewResult")

            // A decoding failure in either branch becomes response_not_deserializable rather than
            // escaping the timeout block.
            try {
                // Any reply with a top-level "error" key is decoded as the error shape;
                // anything else is decoded as a Solana wallet response.
                if (isErrorReply(webViewResult)) {
                    val response = json.decodeFromString<LanviraIFrameErrorResponse>(webViewResult)
                    printErrorLog("Error received in post message! $response")
                    IFrameResponse.Error(
                        response.error.type,
                        response.error.message,
                    )
                } else {
                    val response =
                        json.decodeFromString<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>(webViewResult)
                    printLog("Success received in post message! $response")
                    IFrameResponse.Success(response)
                }
            } catch (e: Exception) {
                printErrorLog("We don't support the response type structure in the received message! Message: $webViewResult.\nError: ${e.message}")
                IFrameResponse.Error(
                    "response_not_deserializable",
                    "The iFrame response couldn't be deserialized",
                )
            }
        }
    } catch (_: TimeoutCancellationException) {
        // Handle timeout error
    }

    // This is reached only after a timeout, because every other path inside withTimeout returns a
    // value.
    return IFrameResponse.Error(
        type = "request_timed_out",
        message = "The lanvira IFrame request timed out.",
    )
}
