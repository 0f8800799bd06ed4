package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Completes TOTP enrollment for the current user.
 */
interface MfaTotpEnrollment {
    /**
     * Generates a TOTP secret for the user and returns it for provisioning in authenticator apps.
     * @return A [Result] with the [TotpSecret].
     */
    suspend fun generateSecret(): Result<TotpSecret>

    /**
     * Submits the numeric TOTP code to the authorization service to verify and link the authenticator.
     * @param code The 6-digit TOTP code shown by your authenticator app.
     * @return A [Result] with the user who submitted TOTP MFA with the updated [LanviraUser].
     */
    suspend fun submit(code: String): Result<LanviraUser>
}
