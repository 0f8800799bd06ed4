package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse

/**
 * Maps a failure while prompting the user for MFA to a typed [IFrameResponse.Error]. One mapper
 * serves every response type (delegate wallets, recover wallet, Solana sign message).
 */
internal class MfaPromptErrorMapper<T> :
    (Throwable) -> IFrameResponse<T> {
    /**
     * The type is always mfa_prompt_error. A throwable with a null message gets the generic text,
     * so the error message is never null.
     */
    override fun invoke(
        error: Throwable
    ): IFrameResponse<T> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA."
        )
}
