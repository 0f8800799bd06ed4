package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Internal implementation of MfaTotp.
 *
 * Provides access to TOTP MFA enrollment, verification, and unenrollment operations.
 * All operations are delegated to the appropriate sub-interfaces and backend services.
 *
 * **Operation delegation:**
 * - Enrollment: Delegates to MfaTotpEnrollment implementation
 * - Verification: Delegates to MfaTotpVerification implementation
 * - Unenrollment: Handled directly with token validation
 *
 * **Unenrollment behavior:**
 * - Requires valid MFA token (handled by withMfaHandling)
 * - If no token available, fails with MfaRequiredOrInvalidException
 * - On success, deletes saved MFA token
 * - Refreshes user
 * - Returns updated LanviraUser
 */
@Inject
internal class RealMfaTotp(
    override val enroll: MfaTotpEnrollment,
    override val verify: MfaTotpVerification,
    val internalAuthManager: InternalAuthManager,
    val totpMfaRepository: TotpMfaRepository,
    val mfaTokenRepository: MfaTokenRepository,
    val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaTotp {
    /**
     * The MFA manager is resolved lazily, only when unenroll runs. The token from withMfaHandling
     * is sent as the unenroll MFA token. The saved token is deleted before the user refresh. If the
     * refresh then fails, the result is a failure even though unenrollment already succeeded and
     * the token is gone.
     */
    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA: Starting unenrollment")
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { currentMfaToken ->
                currentMfaToken?.let { mfaToken ->
                    totpMfaRepository.unenroll(session.accessToken, mfaToken)
                        .toResult()
                        .fold(
                            onSuccess = {
                                lanviraLogger.info("TOTP MFA: Unenrollment successful")
                                // Delete saved MFA token after successful unenrollment
                                mfaTokenRepository.deleteMfaToken()
                                // Refresh user and return the updated LanviraUser
                                internalAuthManager.refreshUser().fold(
                                    onSuccess = { Result.success(internalAuthManager.lanviraUser) },
                                    onFailure = { error ->
                                        Result.failure(error)
                                    },
                                )
                            },
                            onFailure = { error ->
                                lanviraLogger.error("TOTP MFA: Unenrollment failed - ${error.message}")
                                Result.failure(error)
                            },
                        )
                } ?: run {
                    // When withMfaHandling supplies no token, no unenroll request is made and
                    // MfaRequiredOrInvalidException is returned.
                    lanviraLogger.error("TOTP MFA: Unenrollment failed - No MFA token available")
                    Result.failure(MfaRequiredOrInvalidException)
                }
            }
        }
    }
}
