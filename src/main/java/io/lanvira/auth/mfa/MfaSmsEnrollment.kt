package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Completes SMS enrollment for the current user.
 */
interface MfaSmsEnrollment {
    /**
     * Sends an SMS verification code to the provided phone number.
     * @example
     * ```
     * Lanvira.user.mfa.sms.enroll.sendCode("+123456789").getOrThrow()
     * ```
     */
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    /**
     * Submits the SMS code sent to this phone number to the authorization service.
     * @param code The 6-digit numeric code sent to the phone via SMS.
     * @param phoneNumber The phone number the SMS code was sent to.
     * @return A [Result] with the user who submitted SMS MFA with the updated [LanviraUser].
     * @example
     * ```
     * // Not awaited:
     * Lanvira.user.mfa.sms.enroll.sendCode("+123456789")
     * // Somewhere else:
     * val updatedUser = Lanvira.user.mfa.sms.enroll.submit("123456", "+123456789").getOrThrow()
     * // `updatedUser` is now the current authenticated user
     * ```
     */
    suspend fun submit(
        code: String,
        phoneNumber: String,
    ): Result<LanviraUser>
}
