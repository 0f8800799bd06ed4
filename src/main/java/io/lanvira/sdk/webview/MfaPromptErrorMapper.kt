package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Maps a failure while prompting the user for MFA to a typed [IFrameResponse.Error].
 */
object MfaPromptErrorMapper :
    (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
    /**
     * A throwable with a null message gets the generic text, so the error message is never null.
     */
    override fun invoke(
        error: Throwable
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA."
        )
}
