/*
 * Turns any exception raised while prompting for MFA into a connect-wallet error of type
 * mfa_prompt_error, with a fixed fallback message.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal val connectWalletMfaErrorMapper: (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> =
    { exception ->
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = exception.message ?: "Something went wrong when prompting the user to MFA.",
        )
    }
