/*
 * Sends typed requests into the WebView's iframe and waits, under a time limit, for the reply
 * string. Every path runs in the same order: it waits for the ready state unless the event is
 * Ready, serializes the request, and syncs the MFA token except for SetMfaToken, ClearMfa and
 * Ready, all before the timer starts. Inside withTimeout, the generic function and the
 * create-additional-wallet overload register a channel in requestToStringResponseChannelMap under
 * the request id, dispatch the request as a window message event on the main thread, receive the
 * reply and decode it. The class instead hands the serialized request to AwaitMessageResponse
 * within the time limit. Every failure is returned as IFrameResponse.Error with a type string
 * rather than thrown.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Reified R and T let the serializers for LanviraIFrameRequest<R> and for the reply type T be
 * resolved at each call site, so one body serves every request and response pair. timeout is in
 * milliseconds, as withTimeout takes it.
 */
internal suspend inline fun <reified R, reified T : LanviraIFrameSuccessResponse> RealWebViewHandler.sendRequestWithTimeout(
    request: LanviraIFrameRequest<R>,
    timeout: Long,
    mfaToken: String?,
): IFrameResponse<T> {
    // Any failed Result from awaitReady, whatever its cause, is reported as
    // ready_request_timed_out, and nothing is sent.
    if (request.event != LanviraEventType.Ready) {
        val readyResult = awaitReady()
        if (readyResult.exceptionOrNull() != null) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    // An encoding exception is logged and turned into null, so the single check below returns
    // request_not_serializable.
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
        // This runs before withTimeout starts, so time spent syncing the token does not count
        // against timeout.
        syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // The limit covers channel registration, dispatch, waiting for the reply and decoding.
        // With timeout = 5000, a reply that arrives after five seconds yields request_timed_out
        // instead.
        withTimeout(timeout) {
            val channel = Channel<String>()
            // The channel is registered before the script runs so that a reply arriving straight
            // after dispatch already has a channel to land in. Channel() is a rendezvous channel,
            // so receive suspends until that reply is sent.
            requestToStringResponseChannelMap[request.id] = channel
            withContext(Dispatchers.Main) {
                val action = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                printInternalLog("Dispatching event: $action")

                // If webView is null, nothing is dispatched and the wait below can end only by
                // timeout.
                webView?.evaluateJavascript(
                    action,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String) {
                            printLog("Performed lanvira i frame request received value: $value")
                        }
                    },
                )
            }

            // Suspends until a string is sent into the channel for this request id, or until the
            // timeout cancels the wait.
            val receivedMessageString = channel.receive()

            printLog("Received webview result! $receivedMessageString")

            try {
                // A key test: any reply with a top-level "error" key is decoded as an
                // error response.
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
                    // Decoded with the reified T, so a reply that does not match T's shape throws
                    // and becomes response_not_deserializable.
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
    } catch (e: TimeoutCancellationException) {
        // Maps expiry of the withTimeout above to a request_timed_out error instead of letting the
        // exception escape to the caller.
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out.",
        )
    }
}

/**
 * Attempts to send the given [request] with the given [timeout]. If the request times out, an error
 * is returned. Otherwise, the request will attempt to be sent.
 */
internal class SendRequestWithTimeout(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    /**
     * Fixes the request payload to RpcRequestData and the result to
     * WalletRpcResponse<SolanaSignMessageResponseData>. Request, handler and timeout come from the
     * constructor, and only the MFA token is passed per call.
     */
    suspend operator fun invoke(
        mfaToken: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
        // Null means the gate was skipped for a Ready request, and the ?.isFailure == true check
        // below treats null as success.
        val readyTimeoutResult =
            if (request.event == LanviraEventType.Ready) {
                null
            } else {
                handler.awaitReady()
            }

        if (readyTimeoutResult?.isFailure == true) {
            handler.printErrorLog(
                "Webview ready state failure while performing ${request.event} request.",
            )
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }

        val serializedIFrameRequest =
            try {
                // The serializer is built explicitly from RpcRequestData.serializer() because
                // LanviraIFrameRequest is generic and needs the serializer for its payload type.
                handler.json.encodeToString(
                    serializer = LanviraIFrameRequest.serializer(RpcRequestData.serializer()),
                    value = request,
                )
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }

        if (serializedIFrameRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // The MFA token is synced before every event except SetMfaToken, ClearMfa and Ready.
        if (
            request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready
        ) {
            handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // The serialized request goes to AwaitMessageResponse together with handler and
            // request, and its whole run is bounded by timeout.
            withTimeout(timeout) {
                AwaitMessageResponse(handler, request, serializedIFrameRequest)()
            }
        } catch (e: TimeoutCancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}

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
 * @param mfaToken The MFA token to sync to the iframe before sending [request]
 *   (not synced for `Ready`, `SetMfaToken`, and `ClearMfa` request types).
 * @param request The iframe request envelope.
 * @param timeout Maximum wait in milliseconds for the iframe's response.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun RealWebViewHandler.sendRequestWithTimeout(
    mfaToken: String?,
    request: LanviraIFrameRequest<CreateAdditionalWalletRequestData>,
    timeout: Long,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
    // This is the same ready gate as in the generic version: any failed Result returns
    // ready_request_timed_out before serialization.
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
    val postMessageData = try {
        // The serializer is inferred from the declared type
        // LanviraIFrameRequest<CreateAdditionalWalletRequestData>.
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

    if (request.event != LanviraEventType.SetMfaToken &&
        request.event != LanviraEventType.ClearMfa &&
        request.event != LanviraEventType.Ready
    ) {
        syncMfaTokenToIframe(mfaToken)
    }

    // withTimeout throws TimeoutCancellationException, a CancellationException, which the catch
    // below maps to request_timed_out. Cancellation of the caller propagates.
    return try {
        withTimeout(timeout) {
            val responseChannel = Channel<String>()
            requestToStringResponseChannelMap[request.id] = responseChannel

            withContext(Dispatchers.Main) {
                // Builds the same script as the other paths, with postMessageData inlined as the
                // data object literal.
                val message = buildString {
                    append("window.dispatchEvent(")
                    append("new MessageEvent('message', { data: $postMessageData})")
                    append(");")
                }
                printInternalLog("Dispatching event: $message")

                // Passes the handler to EvaluateJsCallback for the script's own result, while the
                // reply used below is read from responseChannel.
                webView?.evaluateJavascript(
                    message,
                    EvaluateJsCallback(this@sendRequestWithTimeout),
                )
            }

            val result = responseChannel.receive()
            printLog("Received webview result! $result")

            try {
                // Any response with a top-level "error" key is decoded as the error
                // shape.
                if (isErrorReply(result)) {
                    val response = json.decodeFromString<LanviraIFrameErrorResponse>(result)
                    printErrorLog("Error received in post message! $response")
                    IFrameResponse.Error(
                        type = response.error.type,
                        message = response.error.message,
                    )
                } else {
                    // Non-error replies must match CreateAdditionalWalletResponse, and anything
                    // else falls into the catch below as response_not_deserializable.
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
    } catch (e: TimeoutCancellationException) {
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out.",
        )
    }
}
