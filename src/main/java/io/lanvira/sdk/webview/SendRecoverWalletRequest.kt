package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout

/**
 * Waits for readiness, serializes, syncs the MFA token, then posts within the timeout. Each
 * failure comes back as an IFrameResponse.Error rather than an exception.
 */
internal suspend fun RealWebViewHandler.sendRecoverWalletRequest(
    request: LanviraIFrameRequest<RecoverWalletRequestData>,
    timeout: Duration,
    mfaJwt: String?,
): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
    if (request.event != LanviraEventType.Ready) {
        // If the request is not a ready request we need to check the current ready state and wait for it to be 'ready'
        // Otherwise, the request will be done while the webcontent is not yet fully loaded.
        val readyResult = awaitReady()
        if(readyResult.exceptionOrNull() != null) {
            // Either webview is not ready, or we timed out
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
        }
    }

    // Generate a serialized event
    val serializedRequest = try {
        // Encodes with the RecoverWalletRequestData serializer, so the request data must be of
        // that type.
        json.encodeToString(
            LanviraIFrameRequest.serializer(RecoverWalletRequestData.serializer()),
            request
        )
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    } ?: run {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error("request_not_serializable", "The lanvira IFrame request type is not serializable.")
    }

    // Ensure MFA token is synced to iframe before making the request.
    // Skip for SetMfaToken, ClearMfa and Ready requests.
    if (request.event != LanviraEventType.SetMfaToken &&
        request.event != LanviraEventType.ClearMfa &&
        request.event != LanviraEventType.Ready) {
        syncMfaTokenToIframe(mfaJwt)
    }

    // Post the request and wait for its response within the timeout.
    try {
        // Only the post is bounded by the timeout; the readiness wait and MFA sync are not. Expiry
        // surfaces as a CancellationException, mapped to request_timed_out.
        return withTimeout(timeout = timeout) {
            postRecoverWalletRequest(request, serializedRequest)
        }
    } catch (e: TimeoutCancellationException) {
        return IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
