/*
 * Maps an exception from the MFA prompt to a Solana sign-transaction error of type
 * mfa_prompt_error, using the exception message or a fixed fallback when that message is null.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData

internal val solanaSignMfaErrorMapper: (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> =
    { exception ->
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = exception.message ?: "Something went wrong when prompting the user to MFA.",
        )
    }
