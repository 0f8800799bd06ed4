package io.lanvira.auth.mfa

/**
 * Completes SMS verification for the current user.
 */
interface MfaSmsVerification {
    /**
     * Sends an SMS verification code to this user's enrolled phone number.
     * @example
     * ```
     * Lanvira.user.mfa.sms.verify.sendCode().getOrThrow()
     * ```
     */
    suspend fun sendCode(): Result<Unit>

    /**
     * Submits the SMS code sent to this user's phone number to the authorization service.
     * @param code The 6-digit numeric code sent to the phone via SMS.
     * @example
     * ```
     * Lanvira.user.mfa.sms.verify.submit("123456").getOrThrow()
     * ```
     */
    suspend fun submit(code: String): Result<Unit>
}
