/*
 * Runs a wallet RPC request through the WebView with the same steps as the ready request lambda.
 * It waits for readiness unless the event is Ready, serializes with the handler's json, and syncs
 * the MFA token for other events. It then waits under the timeout. Dispatch and reply decoding are
 * left to handler.awaitWebViewResponse, so this class only decides the error cases around that
 * call.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.TimeoutCancellationException

import kotlin.time.Duration

import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

/**
 * Performs an IFrame request and retrieves a [LanviraIFrameSuccessResponse.WalletRpcResponse].
 */
internal class WalletRpcRequestLambda(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Duration,
) : suspend (String?) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
    override suspend fun invoke(mfaToken: String?): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        // The webview should be ready, unless we're trying to send ready
        if (request.event != LanviraEventType.Ready) {
            // Wait for webview to send "ready" to access the iframe
            if (handler.awaitReady().isFailure) {
                // We don't know the state of the iframe at this stage.
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out.",
                )
            }
        }

        val json =
            try {
                handler.json.encodeToString(request)
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }
        // A null here means encoding threw; the error was already logged in the catch.
        if (json == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // Token-setting, token-clearing and ready requests are sent without syncing mfaToken
        // first.
        when (request.event) {
            LanviraEventType.SetMfaToken,
            LanviraEventType.ClearMfa,
            LanviraEventType.Ready,
            -> {}
            else -> handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // The timeout wraps the whole handler call; on expiry its TimeoutCancellationException
            // is caught and reported as request_timed_out rather than propagated.
            withTimeout(timeout) {
                handler.awaitWebViewResponse(request, json)
            }
        } catch (timedOut: TimeoutCancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
