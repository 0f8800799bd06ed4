/*
 * Pushes a serialized transaction request into the WebView as a message event and waits for the
 * matching reply, which is decoded into a typed transaction-signing result. The channel for the
 * reply is keyed by the request id in the handler's shared map and must be stored before the
 * dispatch. The dispatch itself hops to the main thread. The coroutine then blocks on the channel.
 * Any exception while decoding is caught and reported as a fixed error result.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Awaits the response from the iFrame's post message request and returns it into an
 * IFrameResponse.
 */
internal class AwaitTransactionResponse(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val serializedRequest: String,
) {
    suspend operator fun invoke(): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> {
        val requestId = request.id
        val responseChannel = Channel<String>()
        // Storing the channel first matters: a reply that comes back for this id must find it
        // already in the map to be passed to the receive below.
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        // DispatchTransactionEvent calls evaluateJavascript on the WebView, so it is wrapped in
        // the main dispatcher.
        withContext(Dispatchers.Main) {
            DispatchTransactionEvent(serializedRequest, handler)()
        }

        val receivedValue = responseChannel.receive()
        handler.printLog("Received webview result! $receivedValue")

        return try {
            // Any reply with a top-level "error" key is decoded as an error response.
            // Everything else is decoded as a transaction-signing success payload.
            if (handler.isErrorReply(receivedValue)) {
                val decoded =
                    handler.json.decodeFromString(
                        deserializer = LanviraIFrameErrorResponse.serializer(),
                        string = receivedValue,
                    )
                handler.printErrorLog("Error received in post message! $decoded")
                // Only the error's type and message are copied into the result.
                IFrameResponse.Error(decoded.error.type, decoded.error.message)
            } else {
                val decoded =
                    handler.json.decodeFromString(
                        deserializer = LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(
                            SolanaSignTransactionResponseData.serializer(),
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
            // Callers see decoding failures as a normal error with this fixed type rather than an
            // exception.
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized",
            )
        }
    }
}
