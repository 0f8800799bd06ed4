/*
 * Runs a Solana sign-transaction RPC request through the WebView under a timeout and returns the
 * outcome as an IFrameResponse. It waits for readiness unless the event is Ready, encodes the
 * request, and syncs the MFA token for most events. The dispatch and reply handling are delegated
 * to AwaitTransactionResponse, which is built from the handler, the request and the encoded string
 * and invoked inside withTimeout.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData

import kotlinx.coroutines.TimeoutCancellationException

import kotlinx.coroutines.withTimeout

internal class SolanaSignRequestWithTimeout(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(
        mfaToken: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> {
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

        val encodedRequestString =
            try {
                handler.json.encodeToString(
                    LanviraIFrameRequest.serializer(RpcRequestData.serializer()),
                    request,
                )
            } catch (exception: Exception) {
                handler.printErrorLog("Error encoding iframe request: $exception")
                null
            }
        // Any encoding exception has already been logged and turned into null, so it is reported
        // here as request_not_serializable instead of being rethrown.
        if (encodedRequestString == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // Sync the mfa token to the iframe so it can be used for the request, except for the ready request and when setting or clearing the token.
        val shouldSync = request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa && request.event != LanviraEventType.Ready
        // The sync runs before withTimeout starts, so its duration does not count against timeout.
        if (shouldSync) handler.syncMfaTokenToIframe(mfaToken)

        // Wrap the post message so that we can use a Kotlin channel to block until webview responds
        return try {
            // Only the AwaitTransactionResponse call is bounded; if it runs longer than timeout
            // milliseconds, the coroutine is cancelled and request_timed_out is returned.
            withTimeout(timeout) {
                AwaitTransactionResponse(
                    handler,
                    request,
                    encodedRequestString,
                )()
            }
        } catch (_: TimeoutCancellationException) {
            return IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
