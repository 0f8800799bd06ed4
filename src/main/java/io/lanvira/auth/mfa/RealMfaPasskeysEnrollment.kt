package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaPasskeysEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysEnrollment {

    ///
    /// Enrolls the given passkey credentials as MFA methods.
    ///
    /// On success, clears the stored MFA token and signer key and refreshes the user.
    ///
    override suspend fun submit(credentialIds: List<String>): Result<LanviraUser> {
        // Only the count is logged, never the credential IDs.
        lanviraLogger.info("Passkey MFA Enrollment: Enrolling with ${credentialIds.size} credential(s)")
        // The MFA token is read straight from storage, not obtained through withMfaHandling as
        // unenroll does.
        return internalAuthManager.ensureAuthenticated { session ->
            // Retrieve stored MFA token
            val mfaToken = mfaTokenRepository.retrieveMfaToken()

            // removeForLogin is always false here, and an empty credentialIds list sends the same
            // request unenroll uses to remove passkey MFA. If the refresh fails after a successful
            // enrollment, the call still returns failure, with the token and signer key already
            // cleared.
            passkeyMfaRepository.enroll(
                credentialIds = credentialIds,
                removeForLogin = false,
                accessToken = session.accessToken,
                mfaToken = mfaToken,
            ).toResult().fold(
                onSuccess = {
                    lanviraLogger.info("Passkey MFA Enrollment: Successfully enrolled")
                    // Clean up MFA token after successful enrollment
                    mfaTokenRepository.deleteMfaToken()
                    userSignerKeyManager.clearStoredKey()
                    // Refresh user to get updated MFA methods list from server
                    internalAuthManager.refreshUser()
                        .map { internalAuthManager.lanviraUser }
                },
                onFailure = { error ->
                    lanviraLogger.error("Passkey MFA Enrollment: Failed - ${error.message}")
                    Result.failure(error)
                }
            )
        }
    }
}
