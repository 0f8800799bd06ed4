package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * TOTP-based MFA Manager: lets you manage time-based one-time password second factors for the current user.
 */
interface MfaTotp {
    /**
     * TOTP enrollment for the current user.
     * @example
     * #### Enroll with a custom authenticator:
     * ```
     * val secret = Lanvira.user.mfa.totp.enroll.generateSecret().getOrThrow()
     * // Provide `secret` to a TOTP app/authenticator, then submit a code:
     * Lanvira.user.mfa.totp.enroll.submit("123456").getOrThrow()
     * ```
     */
    val enroll: MfaTotpEnrollment

    /**
     * TOTP verification for the current user.
     */
    val verify: MfaTotpVerification

    /**
     * Removes the authenticated User's TOTP config if it exists.
     */
    suspend fun unenroll(): Result<LanviraUser>
}
