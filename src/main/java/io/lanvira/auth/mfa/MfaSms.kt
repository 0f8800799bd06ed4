package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * SMS-based MFA Manager: lets you manage SMS-based second factors for the current user.
 */
interface MfaSms {
    /**
     * SMS-based second-factor enrollment for the current user.
     * @example
     * ```
     * Lanvira.user.mfa.sms.enroll.sendCode("+123456789")
     * ```
     */
    val enroll: MfaSmsEnrollment

    /**
     * SMS-based second-factor verification for the current user.
     */
    val verify: MfaSmsVerification

    /**
     * Removes SMS as a second factor for the current user.
     * @return A [Result] with the user who stopped SMS MFA with the updated [LanviraUser].
     * @example
     * ```
     * val updatedUser = Lanvira.user.mfa.sms.unenroll().getOrThrow()
     * ```
     */
    suspend fun unenroll(): Result<LanviraUser>
}
