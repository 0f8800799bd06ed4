package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeout

/**
 * Attempts to send the given [request] with the given [timeout]. If the request times out, an error
 * is returned. Otherwise, the request will attempt to be sent.
 */
class SendRequestWithTimeout(
    private val request: LanviraIFrameRequest,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(
        serializedRequest: String,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
        // A Ready request skips awaitReady, and every other event waits for it first; null here
        // means no wait was made for a Ready request.
        val readyTimeoutResult =
            if (request.event == LanviraEventType.Ready) {
                null
            } else {
                handler.awaitReady()
            }

        // Only an explicit failure from awaitReady aborts; a null result or a success both go on
        // to send the request.
        if (readyTimeoutResult?.isFailure == true) {
            handler.printErrorLog(
                "Webview ready state failure while performing ${request.event} request.",
            )
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }

        // An encoding exception is logged and turned into null, so the caller gets a
        // request_not_serializable Error instead of a thrown exception.
        val serializedIFrameRequest =
            try {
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

        // The MFA token is synced before every event except SetMfaToken, ClearMfa and Ready. It
        // syncs the serializedRequest argument, not the string encoded above.
        if (
            request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready
        ) {
            handler.syncMfaTokenToIframe(serializedRequest)
        }

        // withTimeout counts milliseconds and throws TimeoutCancellationException, a
        // CancellationException subclass, so an expired wait becomes a request_timed_out Error.
        return try {
            withTimeout(timeout) {
                AwaitMessageResponse(handler, request, serializedIFrameRequest)()
            }
        } catch (e: CancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
