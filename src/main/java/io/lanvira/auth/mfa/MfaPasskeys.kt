package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Passkeys MFA Manager: lets you manage passkey-based second factors for the current user.
 */
interface MfaPasskeys {
    /**
     * Passkey second-factor enrollment for the current user.
     * @example
     * ```
     * // Finish enrollment with the credential IDs returned by your passkey client
     * Lanvira.user.mfa.passkeys.enroll.submit(credentialIds).getOrThrow()
     * ```
     * @see MfaPasskeysEnrollment.submit
     */
    val enroll: MfaPasskeysEnrollment

    /**
     * Passkey second-factor verification with the enrolled credentials for the current user.
     * @see MfaPasskeysVerification.submit
     */
    val verify: MfaPasskeysVerification

    /**
     * Removes all registered passkey credentials from the current user.
     * @param removeForLogin Whether the passkeys are also removed for login (default `true`).
     * @return A [Result] with the user who stopped passkeys MFA with the updated [LanviraUser].
     * @example
     * ```
     * val updatedUser = Lanvira.user.mfa.passkeys.unenroll(removeForLogin = true).getOrThrow()
     * ```
     */
    suspend fun unenroll(removeForLogin: Boolean = true): Result<LanviraUser>
}
