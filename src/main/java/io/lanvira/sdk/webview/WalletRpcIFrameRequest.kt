package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer

/**
 * <p>
 * Represents a type of iFrame request captured in [request] that's capable of rendering a response
 * in form of an [IFrameResponse] that's of type
 * [LanviraIFrameSuccessResponse.WalletRpcResponse]<[String]>.
 * </p>
 * <p>
 * The targeted iFrame function is carried by the [LanviraIFrameRequest.event] property.
 * </p>
 * <p>
 * The [handler], is the underlying [RealWebViewHandler] class instance providing core functionality
 * which this function can use.
 * </p>
 */
internal class WalletRpcIFrameRequest(
    private val handler: RealWebViewHandler,
    /** The request data, capable of being serialized. */
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val serializedRequest: String
) : suspend (CoroutineScope) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {

    /**
     * There is no timeout here. This suspends until a reply is sent on the channel or the calling
     * coroutine is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        // Create a channel to receive the result from the webview
        val requestId: String = request.id
        // The channel is unbuffered and is registered under the request id before dispatch, so a
        // reply sent right after the script runs still has a receiver.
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

            // The callback result is the script's return value only. The real response arrives
            // later through the channel.
            handler.webView?.evaluateJavascript(script) { result ->
                /**
                 * No result is returned here as everything is computed asynchronously.
                 * Once the iFrameService in the WebView completes the request, it will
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
        val response: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> = try {
            // Check if this is error object
            if (handler.isErrorReply(resultJson)) {
                // Any reply with a top-level "error" key takes this branch. A payload that
                // then fails to decode becomes response_not_deserializable.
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
                // The RPC result payload is decoded as a String, whatever the method.
                val successData = handler.json.decodeFromString(
                    deserializer = LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(String.serializer()),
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
        return response
    }
}
