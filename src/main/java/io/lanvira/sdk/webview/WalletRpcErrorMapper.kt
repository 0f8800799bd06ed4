/*
 * Mirrors the ready mapper but is typed for wallet RPC responses: any Throwable becomes an Error
 * with type mfa_prompt_error, carrying its message or a fixed fallback when the message is null.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Maps errors from prompting the user to MFA to an [IFrameResponse].
 */
internal object WalletRpcErrorMapper :
    (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA.",
        )
}
