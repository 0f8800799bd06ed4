/*
 * Lists the server error codes that mean the user must complete MFA.
 */
package io.lanvira.auth.mfa

val lanviraPromptForMfaErrorCodes =
    listOf(
        "missing_or_invalid_mfa",
        "expired_or_invalid_mfa_token",
    )
