package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Registers a channel under the request id, dispatches the request, then suspends until a reply
 * for that id arrives. There is no timeout here, so callers bound the wait.
 */
internal suspend fun RealWebViewHandler.postRecoverWalletRequest(request: LanviraIFrameRequest<RecoverWalletRequestData>, serializedRequest: String): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
    val resultChannel = Channel<String>()
    // Registered before dispatching, so a reply that arrives at once still has a channel to reach.
    requestToStringResponseChannelMap[request.id] = resultChannel

    // Dispatching event needs to happen on the main thread.
    withContext(Dispatchers.Main) {
        dispatchEvent(serializedRequest)
    }

    // There is a listener that will intercept the information needed to complete the request.
    // Note that this suspends until the receiving of that information so that we can return the result.
    val resultString = resultChannel.receive()
    printLog("Received webview result! $resultString")

    // Catch any exceptions that occur during deserialization
    return try {
        // A top-level "error" key, as in LanviraIFrameErrorResponse, decides which shape to decode.
        if (isErrorReply(resultString)) {
            // We need to return the result to the client as an error
            val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(resultString)
            printErrorLog("Error received in post message! $errorResponse")
            return IFrameResponse.Error(errorResponse.error.type, errorResponse.error.message)
        } else {
            // We need to return the result to the client as a success
            val successResponse =
                json.decodeFromString<LanviraIFrameSuccessResponse.RecoverWalletResponse>(
                    resultString
                )
            printLog("Success received in post message! $successResponse")
            return IFrameResponse.Success(successResponse)
        }
    } catch (e: Exception) {
        printErrorLog(
            "We don't support the response type structure in the received message! " +
                    "Message: $resultString.\nError: ${e.message}"
        )
        // A decode failure of either shape ends here instead of propagating to the caller.
        return IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
    }
}
