/*
 * Treats a failed Result as an MFA prompt when it holds MfaRequiredOrInvalidException, or a
 * LanviraApiException whose response code is in lanviraPromptForMfaErrorCodes.
 */
package io.lanvira.auth.mfa

import io.lanvira.network.LanviraApiException

/**
 * Determines if this [Result] represents an MfaError.
 */
fun <T> Result<T>.isPromptForMfaError(): Boolean {
    // A successful result is never an MFA error.
    val exception = exceptionOrNull() ?: return false
    val isMfaRequiredOrInvalidException = exception is MfaRequiredOrInvalidException
    val isLanviraApiException =
        if (exception is LanviraApiException) {
            lanviraPromptForMfaErrorCodes.contains(exception.responseBody?.code)
        } else {
            false
        }

    return isMfaRequiredOrInvalidException || isLanviraApiException
}
