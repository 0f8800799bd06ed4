package io.lanvira.privyflutter.helpers

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.mfa.MfaRequiredOrInvalidException
import io.lanvira.network.LanviraApiException
import io.lanvira.privyflutter.constants.ErrorConstants

/**
 * Maps SDK errors from MFA operations to ErrorConstants codes.
 *
 * Checks are based on actual SDK types:
 * - LanviraApiException with responseBody.code for structured API errors
 * - MfaRequiredOrInvalidException
 * - AuthenticationException("MFA verification timed out")
 */
fun mfaErrorCode(error: Throwable): String? {
  // Null means no MFA-specific code applies. A LanviraApiException with any other code returns null
  // here and never reaches the later checks.
  return when {
    // LanviraApiException with responseBody.code (structured API errors)
    error is LanviraApiException -> when (error.responseBody?.code) {
      "missing_or_invalid_mfa" -> ErrorConstants.MFA_MISSING_OR_INVALID
      "expired_or_invalid_mfa_token" -> ErrorConstants.MFA_CHALLENGE_EXPIRED
      else -> null
    }
    // Direct SDK exceptions
    error is MfaRequiredOrInvalidException -> ErrorConstants.MFA_MISSING_OR_INVALID
    // This matches on message text, so reworded SDK wording yields null.
    error is AuthenticationException && error.message?.contains("MFA verification timed out") == true
      -> ErrorConstants.MFA_SDK_TIMEOUT
    else -> null
  }
}
