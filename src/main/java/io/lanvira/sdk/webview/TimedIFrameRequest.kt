package io.lanvira.sdk.webview

import io.lanvira.wallet.migration.DelegateWalletsRequestData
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

/**
 * <p>
 * Represents a type of iFrame request captured in [request] that's capable of rendering a response
 * in form of a [IFrameResponse] that's of type [LanviraIFrameSuccessResponse.DelegateWalletsResponse].
 * </p>
 * <p>
 * Please note that the targeted iFrame function is carried by the [LanviraIFrameRequest.event]
 * property. The request will timeout after the specified [timeout].
 * </p>
 * <p>
 * The [handler], is the underlying [RealWebViewHandler] class instance providing core functionality
 * which this function can use.
 * </p>
 */
internal class TimedIFrameRequest(
    private val request: LanviraIFrameRequest<DelegateWalletsRequestData>,
    private val handler: RealWebViewHandler,
    /** Denotes the timeout of this request. */
    private val timeout: Duration
) : suspend (String?) -> IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {

    /**
     * Only the channel registration, script dispatch and reply wait run under the timeout. The
     * ready wait, encoding and MFA sync before it are not bounded by it. A Ready request skips the
     * ready wait, since the ready wait depends on that request completing.
     */
    override suspend fun invoke(
        mfaToken: String?
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
        // Check ready status before invoking iFrame request.
        if (request.event != LanviraEventType.Ready) {
            // Any awaitReady failure is reported as ready_request_timed_out, whatever its cause.
            val doneAwaitingReady = handler.awaitReady().let {
                if (it.isFailure) {
                    handler.printErrorLog(
                        "Webview ready state failure while performing ${request.event} request."
                    )
                    false
                } else {
                    true
                }
            }
            if (!doneAwaitingReady) {
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out."
                )
            }
        }

        // The request is always encoded with the DelegateWalletsRequestData serializer, whatever
        // its event. An encoding exception becomes null and is handled below instead of
        // propagating.
        val serializedRequest: String? = try {
            handler.json.encodeToString(
                LanviraIFrameRequest.serializer(DelegateWalletsRequestData.serializer()),
                request
            )
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        // If we can't serialize the request, we can't send it to the iFrame.
        if (serializedRequest == null) {
            handler.printErrorLog(
                "Couldn't serialize iframe request for ${request.event} request."
            )
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable."
            )
        }

        // Every request that is not meant to communicate with the iFrame or
        // essentially sync it, needs to synchronize its MFA token with the iFrame.
        when (request.event) {
            // These events are the ones that set, clear or establish the iFrame state, so they
            // skip the MFA sync that every other event runs first.
            LanviraEventType.SetMfaToken, LanviraEventType.ClearMfa, LanviraEventType.Ready -> {}
            else -> handler.syncMfaTokenToIframe(mfaToken)
        }

        // Start the request with the given timeout.
        return try {
            // On expiry, withTimeout throws TimeoutCancellationException, a CancellationException,
            // which the catch at the end turns into request_timed_out.
            withTimeout(timeout) {
                // Create a channel to receive the result from the webview
                val requestId: String = request.id
                // The channel is unbuffered, so receive suspends until the reply arrives. It is
                // registered under the request id before the script is dispatched, so an immediate
                // reply finds it.
                val resultChannel: Channel<String> = Channel()
                handler.requestToStringResponseChannelMap.put(
                    requestId,
                    resultChannel
                )
                /**
                 * WebViews must be interacted with on the main thread. Switch to the main
                 * dispatcher and evaluate the JavaScript on the webView. The result is
                 * awaited from the channel afterwards.
                 */
                withContext(Dispatchers.Main) {
                    val script: String =
                        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                    handler.printInternalLog("Dispatching event: $script")

                    // The callback gets only the script's return value, not the iFrame's answer,
                    // which comes back through the channel.
                    handler.webView?.evaluateJavascript(script) { result ->
                        /**
                         * No result is returned here as everything is computed asynchronously.
                         * Once the iFrameService on the browser completes the request, it will
                         * send a postMessage back to the WebView with the result and will be
                         * read by the Javascript interface.
                         */
                        handler.printLog("Performed lanvira i frame request received value: $result")
                    }
                }
                // Wait for the result from the webview
                val resultJson = resultChannel.receive()
                handler.printLog(
                    "Received webview result! $resultJson"
                )

                // Convert the JSON result to a response
                val response: IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> =
                    try {
                        // Check if this is error object
                        if (handler.isErrorReply(resultJson)) {
                            // Routing is by the top-level "error" key of the error shape: such a
                            // reply is decoded as an error. If that decode fails, the
                            // catch returns response_not_deserializable.
                            val error = handler.json.decodeFromString(
                                deserializer = LanviraIFrameErrorResponse.serializer(),
                                string = resultJson
                            )
                            handler.printErrorLog("Error received in post message! $error")
                            IFrameResponse.Error(
                                type = error.error.type,
                                message = error.error.message
                            )
                        } else {
                            val successData = handler.json.decodeFromString(
                                deserializer = LanviraIFrameSuccessResponse.DelegateWalletsResponse.serializer(),
                                string = resultJson
                            )
                            handler.printLog(
                                "Success received in post message! $successData"
                            )
                            IFrameResponse.Success(successData)
                        }
                    } catch (e: Exception) {
                        handler.printErrorLog(
                            "We don't support the response type structure in the " +
                                    "received message! Message: $resultJson.\nError: ${e.message}"
                        )
                        IFrameResponse.Error(
                            type = "response_not_deserializable",
                            message = "The iFrame response couldn't be deserialized"
                        )
                    }

                // Return the result to the caller
                response
            }
        } catch (e: TimeoutCancellationException) {
            // Only the timeout is returned as request_timed_out; any other cancellation
            // propagates.
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out."
            )
        }
    }
}
