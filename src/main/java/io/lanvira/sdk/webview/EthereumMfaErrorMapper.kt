/*
 * Turns any throwable raised while prompting for MFA into an Ethereum wallet error response of
 * type mfa_prompt_error.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal object EthereumMfaErrorMapper : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
        // A null throwable message falls back to the fixed default text.
        return IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA."
        )
    }
}
