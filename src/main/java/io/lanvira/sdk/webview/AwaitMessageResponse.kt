/*
 * Sends one serialized wallet request into the WebView and suspends until its reply string
 * arrives, then turns that reply into a typed message-signing result. A channel keyed by the
 * request id is put into the handler's map before the event is dispatched on the main thread, and
 * the reply is then read from that channel. Decoding exceptions become an error result instead of
 * being thrown.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Awaits the response from the iFrame's post message request and returns it into an
 * IFrameResponse.
 */
internal class AwaitMessageResponse(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val serializedRequest: String,
) {
    suspend operator fun invoke(): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
        val requestId = request.id
        val responseChannel = Channel<String>()
        // Registered before the dispatch so the channel is already in place when the WebView
        // answers; Channel() has no buffer, so whoever sends the reply suspends until the receive
        // below takes it.
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        // WebView JavaScript evaluation runs on the main thread, so only the dispatch switches
        // there; the wait below resumes on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            DispatchMessageEvent(serializedRequest, handler)()
        }

        val receivedValue = responseChannel.receive()
        handler.printLog("Received webview result! $receivedValue")

        return try {
            // Replies are routed by key. Any reply with a top-level "error" key is decoded as
            // an error response, and all others as a sign-message success.
            if (handler.isErrorReply(receivedValue)) {
                val decoded =
                    handler.json.decodeFromString(
                        deserializer = LanviraIFrameErrorResponse.serializer(),
                        string = receivedValue,
                    )
                handler.printErrorLog("Error received in post message! $decoded")
                IFrameResponse.Error(decoded.error.type, decoded.error.message)
            } else {
                val decoded =
                    handler.json.decodeFromString(
                        deserializer = LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(
                            SolanaSignMessageResponseData.serializer(),
                        ),
                        string = receivedValue,
                    )
                handler.printLog("Success received in post message! $decoded")
                IFrameResponse.Success(decoded)
            }
        } catch (e: Exception) {
            handler.printErrorLog(
                "We don't support the response type structure in the received message! Message: $receivedValue.\nError: ${e.message}",
            )
            // A reply that fails to decode comes back as an ordinary error value with a fixed
            // type, so callers handle it like any error from the iFrame.
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized",
            )
        }
    }
}
