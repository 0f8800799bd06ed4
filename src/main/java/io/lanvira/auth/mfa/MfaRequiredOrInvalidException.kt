package io.lanvira.auth.mfa

/**
 * Errors that require MFA to complete.
 */
object MfaRequiredOrInvalidException : Exception()
