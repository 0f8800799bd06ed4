package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Maps a failed MFA prompt to an error response, with a default message when the throwable has
 * none.
 */
object MfaPromptErrorMapper : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
        return IFrameResponse.Error(
            "mfa_prompt_error",
            error.message ?: "Something went wrong when prompting the user to MFA."
        )
    }
}
