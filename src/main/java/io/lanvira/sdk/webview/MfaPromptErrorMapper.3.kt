package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData

/**
 * Maps an error to an IFrameResponse error.
 */
object MfaPromptErrorMapper :
    (
        Throwable,
    ) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
    /**
     * The type is always mfa_prompt_error. A throwable with a null message falls back to a generic
     * prompt message.
     */
    override fun invoke(
        error: Throwable,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA.",
        )
}
