package io.lanvira.auth.mfa

/**
 * User-scoped MFA manager.
 */
interface LanviraUserMfa {
    /**
     * Passkeys MFA: register and manage passkeys as second factors for the authenticated user.
     */
    val passkeys: MfaPasskeys

    /**
     * SMS MFA: enroll and manage SMS-based second factors for the authenticated user.
     */
    val sms: MfaSms

    /**
     * TOTP MFA: enroll and manage time-based one-time password second factors for the authenticated user.
     */
    val totp: MfaTotp
}
