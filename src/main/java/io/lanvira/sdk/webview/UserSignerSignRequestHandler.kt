/*
 * Sends a user-signer sign request into the WebView and waits for the reply. After it awaits
 * readiness and encodes the request, it registers a Channel under the request id in the handler's
 * shared requestToStringResponseChannelMap. It then dispatches the JSON as a window message event
 * on the main thread and suspends until another coroutine sends the raw reply string into that
 * channel. The reply is decoded as either an error or a success response, and every expected
 * failure returns IFrameResponse.Error.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.UserSignerSignRequestData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

internal class UserSignerSignRequestHandler(
  private val request: LanviraIFrameRequest<UserSignerSignRequestData>,
  private val handler: RealWebViewHandler,
  private val timeout: Long,
) {
  suspend operator fun invoke(
    token: String?,
  ): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
    // Ready requests skip the wait; any other event that gets a failed awaitReady result returns
    // ready_request_timed_out.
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

    // Encoding errors become null, and null then becomes request_not_serializable.
    val requestMessageString = try {
      handler.json.encodeToString(
        serializer = LanviraIFrameRequest.serializer(
          UserSignerSignRequestData.serializer(),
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

    if (request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa &&
      request.event != LanviraEventType.Ready
    ) {
      handler.syncMfaTokenToIframe(mfaToken = token)
    }

    return try {
      withTimeout(timeout) {
        val requestId = request.id

        // This is a rendezvous channel, so receive below suspends until a sender delivers the
        // reply. The map entry is put in place before dispatch so that a reply for this id has
        // somewhere to go.
        val channel = Channel<String>()
        handler.requestToStringResponseChannelMap[requestId] = channel

        // The encoded JSON is embedded as a JavaScript object literal, so the page receives it as
        // the message event's data.
        val script = "window.dispatchEvent(new MessageEvent('message', { data: $requestMessageString}));"
        // evaluateJavascript must run on the main thread. If webView is null, nothing is
        // dispatched and the wait below ends only by timeout.
        withContext(Dispatchers.Main) {
          handler.printInternalLog("Dispatching event: $script")
          handler.webView?.evaluateJavascript(script) { receivedValue ->
            handler.printLog("Performed lanvira i frame request received value: $receivedValue")
          }
        }

        val result = channel.receive()

        handler.printLog("Received webview result! $result")

        try {
          // Any reply with a top-level "error" key is decoded as an error response. A
          // decode failure of either shape ends as response_not_deserializable.
          if (handler.isErrorReply(result)) {
            val error =
              handler.json.decodeFromString<LanviraIFrameErrorResponse>(
                LanviraIFrameErrorResponse.serializer(),
                result,
              )
            handler.printErrorLog("Error received in post message! $error")
            // The iframe's error type and message pass through unchanged as the Error's code and
            // message.
            return@withTimeout IFrameResponse.Error(error.error.type, message = error.error.message)
          } else {
            val response = handler.json.decodeFromString<LanviraIFrameSuccessResponse.UserSignerSignResponse>(
              LanviraIFrameSuccessResponse.UserSignerSignResponse.serializer(),
              result,
            )
            handler.printLog("Success received in post message! $response")
            return@withTimeout IFrameResponse.Success(response)
          }
        } catch (e: Exception) {
          val errorTitleLog =
            "We don't support the response type structure in the received message! Message: " +
              "$result." +
              "\nError: " + e.message
          handler.printErrorLog(errorTitleLog)
          return@withTimeout IFrameResponse.Error(
            "response_not_deserializable",
            "The iFrame response couldn't be deserialized",
          )
        }
      }
    } catch (e: TimeoutCancellationException) {
      // The timeout covers channel registration, dispatch and the wait for a reply, but not the
      // ready wait or the encoding above.
      IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
  }
}
