/*
 * Checks that the MFA error mappers turn a failed MFA prompt into an `IFrameResponse.Error` with
 * code "mfa_prompt_error". The error keeps the exception's message, or uses a generic text when
 * the exception has none.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class MfaPromptErrorMapperTest {
    @Test
    fun promptFailureBecomesMfaPromptErrorWithItsMessage() {
        // The exception's message becomes the error message.
        val mapped = MfaPromptErrorMapper<LanviraIFrameSuccessResponse.RecoverWalletResponse>()(
            IllegalStateException("user cancelled"),
        )

        assertEquals(IFrameResponse.Error<Any>("mfa_prompt_error", "user cancelled"), mapped)
    }

    @Test
    fun promptFailureWithoutMessageGetsTheGenericText() {
        val expected = IFrameResponse.Error<Any>(
            "mfa_prompt_error",
            "Something went wrong when prompting the user to MFA.",
        )

        // Without a message, all three mappers give the same generic error.
        // `EthereumMfaErrorMapper` is invoked directly, with no constructor call.
        assertEquals(expected, MfaPromptErrorMapper<LanviraIFrameSuccessResponse.DelegateWalletsResponse>()(RuntimeException()))
        assertEquals(expected, EthereumMfaErrorMapper(RuntimeException()))
        assertEquals(expected, ClearMfaErrorMapper()(RuntimeException()))
    }
}
