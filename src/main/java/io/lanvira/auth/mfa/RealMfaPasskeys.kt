package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

///
/// Default implementation of MfaPasskeys.
///
/// Orchestrates passkey MFA enrollment and verification flows.
/// This class gathers dependencies and coordinates the flow between specialized components.
///
@Inject
internal class RealMfaPasskeys(
    override val enroll: MfaPasskeysEnrollment,
    override val verify: MfaPasskeysVerification,
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaPasskeys {

    ///
    /// Removes passkey MFA by enrolling an empty credential list, then refreshes the user.
    ///
    override suspend fun unenroll(removeForLogin: Boolean): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA: Unenrolling with removeForLogin=$removeForLogin")
        return internalAuthManager.ensureAuthenticated { session ->
            val mfaManager = lazyMfaManager.value
            // Resolved only at call time, inside the authenticated session. The MFA token used
            // below comes from withMfaHandling rather than from storage.
            mfaManager.withMfaHandling { mfaToken ->
                // To unenroll, pass empty list of credential IDs
                lanviraLogger.debug("Passkey MFA: Enrolling with empty credentials to unenroll")
                // An empty credential list is what removes passkey MFA, and removeForLogin is sent
                // along with it. If refreshUser fails afterwards, the call still returns
                // failure, even though removal succeeded and the stored token is already deleted.
                passkeyMfaRepository.enroll(
                    credentialIds = emptyList(),
                    removeForLogin = removeForLogin,
                    accessToken = session.accessToken,
                    mfaToken = mfaToken,
                ).toResult().fold(
                    onSuccess = {
                        lanviraLogger.info("Passkey MFA: Successfully unenrolled")
                        // Clean up MFA token after successful unenrollment
                        mfaTokenRepository.deleteMfaToken()
                        // Refresh user to get updated MFA methods list from server
                        internalAuthManager.refreshUser()
                            .map { internalAuthManager.lanviraUser }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("Passkey MFA: Failed to unenroll - ${error.message}")
                        Result.failure(error)
                    },
                )
            }
        }
    }
}
