package io.lanvira.auth.mfa

/**
 * Completes passkey verification for the current user.
 */
interface MfaPasskeysVerification {
    /**
     * Submits a relying party identifier to the authorization service and continues verification if applicable.
     * @param relyingParty Your relying party ID (e.g., your domain).
     * @return A [Result] indicating submission success or failure.
     */
    suspend fun submit(relyingParty: String): Result<Unit>
}
