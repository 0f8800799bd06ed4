/*
 * Contract for saving, reading and deleting a single stored MFA token.
 */
package io.lanvira.auth.mfa.storage

internal interface MfaTokenRepository {
    suspend fun saveMfaToken(mfaToken: String)

    suspend fun retrieveMfaToken(): String?

    suspend fun deleteMfaToken()
}
