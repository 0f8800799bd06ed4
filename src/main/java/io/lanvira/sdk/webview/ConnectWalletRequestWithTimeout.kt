/*
 * Sends one connect-wallet request into the WebView and suspends until a reply arrives or the
 * timeout expires, turning each outcome into an IFrameResponse. The steps run in a fixed order:
 * wait for readiness unless the event is Ready, encode the request with the handler's JSON
 * instance, sync the MFA token for most events, then dispatch and wait. Replies travel through the
 * handler's shared requestToStringResponseChannelMap. A channel is registered there under the
 * request id, the JavaScript dispatch runs on the main thread, and the coroutine blocks on receive
 * until a string is delivered to that channel.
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

internal class ConnectWalletRequestWithTimeout(
    private val request: LanviraIFrameRequest<ConnectWalletRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    /**
     * Ready, encoding, decoding and timeout failures each come back as an Error with its own type
     * string instead of being thrown.
     */
    suspend operator fun invoke(
        mfaToken: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
        // A Ready request skips this wait. For any other event, every failure in the Result from
        // awaitReady is reported as ready_request_timed_out, whatever its cause.
        if (request.event != LanviraEventType.Ready) {
            val readyError = handler.awaitReady().exceptionOrNull()
            if (readyError != null) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out.",
                )
            }
        }

        // Encoding exceptions are collapsed to null, so the single check below does the logging
        // and returns request_not_serializable.
        val encodedRequestString =
            try {
                handler.json.encodeToString(
                    LanviraIFrameRequest.serializer(ConnectWalletRequestData.serializer()),
                    request,
                )
            } catch (exception: Exception) {
                handler.printErrorLog("Error encoding iframe request: $exception")
                null
            }
        if (encodedRequestString == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // Sync the mfa token to the iframe so it can be used for the request, except for the ready request and when setting or clearing the token.
        val shouldSync = request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa && request.event != LanviraEventType.Ready
        if (shouldSync) handler.syncMfaTokenToIframe(mfaToken)

        // Wrap the post message so that we can use a Kotlin channel to block until webview responds
        return try {
            // The timeout covers channel registration, dispatch, the wait and decoding, but not
            // the ready wait or the token sync that ran earlier.
            withTimeout(timeout) {
                val responseChannel = Channel<String>()
                val requestId = request.id
                // The channel must be in the map before the script is evaluated, so that a reply
                // to this id can find its waiting caller.
                handler.requestToStringResponseChannelMap[requestId] = responseChannel

                // WebView methods must be called on the main thread, so only the dispatch hops to
                // Dispatchers.Main, while the wait stays on the caller's dispatcher.
                withContext(Dispatchers.Main) {
                    // The encoded JSON is spliced in as a JavaScript object literal and delivered
                    // to the page as the data of a message event.
                    val webViewRequestDispatcher =
                        "window.dispatchEvent(new MessageEvent('message', { data: $encodedRequestString}));"

                    handler.printInternalLog("Dispatching event: $webViewRequestDispatcher")

                    handler
                        .getWebView()
                        .evaluateJavascript(
                            webViewRequestDispatcher,
                            ConnectWalletResultCallback(handler),
                        )
                }

                // Channel() is a rendezvous channel, so this suspends until a sender hands over
                // the reply; if none arrives, withTimeout cancels the receive.
                val dataString = responseChannel.receive()
                handler.printLog("Received webview result! $dataString")
                return@withTimeout try {
                    // Any reply with a top-level "error" key is decoded as an error
                    // response. Everything else must decode as a ConnectWalletResponse.
                    if (handler.isErrorReply(dataString)) {
                        val errorResponse =
                            handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), dataString)
                        handler.printErrorLog("Error received in post message! $errorResponse")
                        IFrameResponse.Error(errorResponse.error.type, errorResponse.error.message)
                    } else {
                        val response = handler.json.decodeFromString(LanviraIFrameSuccessResponse.ConnectWalletResponse.serializer(), dataString)
                        handler.printLog("Success received in post message! $response")
                        return@withTimeout IFrameResponse.Success(response)
                    }
                } catch (exception: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $dataString.\nError: ${exception.message}")
                    IFrameResponse.Error(
                        type = "response_not_deserializable",
                        message = "The iFrame response couldn't be deserialized",
                    )
                }
            }
        } catch (_: TimeoutCancellationException) {
            // withTimeout throws this once timeout milliseconds pass before a decoded reply is
            // returned.
            return IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
