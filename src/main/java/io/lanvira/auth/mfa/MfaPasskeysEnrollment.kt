package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Completes passkey enrollment for the current user.
 */
interface MfaPasskeysEnrollment {
    /**
     * Submits newly created passkey credentials to the authorization service to complete enrollment.
     * @param credentialIds The credential IDs returned from your passkey client after registration.
     * @return A [Result] with the user who submitted passkey MFA with the updated [LanviraUser].
     */
    suspend fun submit(credentialIds: List<String>): Result<LanviraUser>
}
