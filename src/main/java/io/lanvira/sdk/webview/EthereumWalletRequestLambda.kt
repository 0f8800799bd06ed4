/*
 * Sends a create-Ethereum-wallet request to the webview and returns an IFrameResponse for every
 * handled outcome instead of throwing. The steps run in order: readiness, serialization, MFA token
 * sync, then a timed post. Each failing step returns its own error type.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.TimeoutCancellationException

import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal suspend fun RealWebViewHandler.ethereumWalletRequest(
    mfaToken: String?,
    request: LanviraIFrameRequest<CreateEthereumWalletRequestData>,
    timeout: Long,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    // Only events other than Ready wait on awaitReady. A failed result ends the call before
    // anything is serialized or posted.
    if (request.event != LanviraEventType.Ready) {
        // Wait for the webview to reach the ready state
        val webViewReadyState = awaitReady()
        if (webViewReadyState.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    // An encoding exception is logged and turned into null, so the check below returns
    // request_not_serializable.
    val jsonData = try {
        // can fail if the request is not serializable
        json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (jsonData == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // The token is synced for every event except SetMfaToken, ClearMfa and Ready.
    if (request.event != LanviraEventType.SetMfaToken &&
        request.event != LanviraEventType.ClearMfa &&
        request.event != LanviraEventType.Ready
    ) {
        syncMfaTokenToIframe(mfaToken)
    }

    try {
        // The timeout is in milliseconds. A timeout is swallowed below, so control falls through
        // to request_timed_out.
        return withTimeout(timeout) {
            postCreateEthereumWalletRequest(
                request = request,
                serializedRequest = jsonData,
            )
        }
    } catch (_: TimeoutCancellationException) {
        // Handle timeout error
    }

    return IFrameResponse.Error(
        type = "request_timed_out",
        message = "The lanvira IFrame request timed out.",
    )
}
