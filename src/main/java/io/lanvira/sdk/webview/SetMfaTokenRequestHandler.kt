/*
 * Runs one iframe request through RealWebViewHandler in four steps: wait for the WebView to be
 * ready, encode the request to JSON, sync the MFA token for most events, then post the message
 * under a timeout. Each expected failure returns an IFrameResponse.Error with its own code instead
 * of throwing, so callers only need to branch on the returned response.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class SetMfaTokenRequestHandler(
  private val request: LanviraIFrameRequest<MfaSetTokenRequestData>,
  private val handler: RealWebViewHandler,
  private val timeout: Long,
) {
  suspend operator fun invoke(
    token: String?,
  ): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
    // Only events other than Ready wait on awaitReady; a failed Result ends the call with
    // ready_request_timed_out before anything is encoded.
    if (request.event != LanviraEventType.Ready) {
      val webViewReadyState = handler.awaitReady().isSuccess

      if (!webViewReadyState) {
        val errorTitleLog = "Webview ready state failure while performing ${request.event} request."
        handler.printErrorLog(errorTitleLog)
        return IFrameResponse.Error(
          "ready_request_timed_out",
          "The lanvira ready request timed out.",
        )
      }
    }

    // Encoding exceptions are logged and turned into null, which the check below maps to
    // request_not_serializable.
    val requestMessageString = try {
      handler.json.encodeToString(
        serializer = LanviraIFrameRequest.serializer(
          MfaSetTokenRequestData.serializer(),
        ),
        value = request,
      )
    } catch (e: Exception) {
      handler.printErrorLog("Error encoding iframe request: $e")
      null
    }
    if (requestMessageString == null) {
      val errorTitleLog =
        "Couldn't serialize iframe request for ${request.event} request."
      handler.printErrorLog(errorTitleLog)
      return IFrameResponse.Error(
        "request_not_serializable",
        "The lanvira IFrame request type is not serializable.",
      )
    }

    // The token is synced only for events other than SetMfaToken, ClearMfa and Ready; a null token
    // is passed through as is.
    if (request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa &&
      request.event != LanviraEventType.Ready
    ) {
      handler.syncMfaTokenToIframe(mfaToken = token)
    }

    return try {
      withTimeout(timeout) {
        handler.postSetMfaTokenRequest(
          request,
          requestMessageString,
        )
      }
    } catch (e: TimeoutCancellationException) {
      // Only the timeout is caught here, so any other exception from postSetMfaTokenRequest
      // reaches the caller.
      IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
  }
}
