package io.lanvira.auth.mfa

/**
 * Runs a [Result]-returning [operation] with MFA handling, treating MFA prompt failures as MFA errors
 * and mapping MFA errors to failed results.
 */
internal suspend fun <T> MfaManager.withMfaHandling(
    operation: suspend (String?) -> Result<T>,
): Result<T> =
    withMfaHandling(
        operation = operation,
        isPromptForMfaError = { result -> result.isPromptForMfaError() },
        mapMfaError = { error -> Result.failure(error) },
    )
