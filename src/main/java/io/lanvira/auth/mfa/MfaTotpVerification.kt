package io.lanvira.auth.mfa

/**
 * Completes TOTP verification for the current user.
 */
interface MfaTotpVerification {
    /**
     * Submits a numeric TOTP code to the authorization service to verify linkage.
     * @param code The 6-digit TOTP code provided by the authenticator app.
     * @return A [Result] indicating verification success or failure.
     * @example
     * ```
     * Lanvira.user.mfa.totp.verify.submit("123456").getOrThrow()
     * ```
     */
    suspend fun submit(code: String): Result<Unit>
}
