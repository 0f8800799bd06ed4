package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Default failure mapper for the MFA prompt flow.
 *
 * Maps a [Throwable] raised while prompting the user for MFA into an
 * [IFrameResponse.Error].
 */
internal object MfaPromptErrorHandler : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
    /**
     * A throwable without a message falls back to the fixed text, so message is never null.
     */
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA.",
        )
}
