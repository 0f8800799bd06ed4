/*
 * Turns any Throwable into an IFrameResponse.Error with code mfa_prompt_error. The error keeps the
 * throwable's message, or a fixed fallback text when the message is null.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal class ClearMfaErrorMapper : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
  override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
    return IFrameResponse.Error(
      "mfa_prompt_error",
      error.message ?: "Something went wrong when prompting the user to MFA.",
    )
  }
}
