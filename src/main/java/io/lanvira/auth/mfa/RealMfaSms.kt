/*
 * Exposes SMS MFA enrollment and verification through injected collaborators and implements
 * unenrollment itself. Unenrollment runs inside an authenticated session and inside
 * withMfaHandling from the MfaManager, which is resolved lazily and supplies the current MFA
 * token. The server call needs both the access token and that MFA token. On success the stored MFA
 * token is deleted and the user is refreshed, so the caller gets the updated LanviraUser.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSms(
    override val enroll: MfaSmsEnrollment,
    override val verify: MfaSmsVerification,
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>
) : MfaSms {

    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA: Starting unenrollment")
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { token ->
                if (token == null) {
                    lanviraLogger.error("SMS MFA: Unenrollment failed - No MFA token available")
                    return@withMfaHandling Result.failure(MfaRequiredOrInvalidException)
                }
                val result = smsMfaRepository.unenroll(session.accessToken, token).toResult()
                result.onFailure {
                    lanviraLogger.error("SMS MFA: Unenrollment failed - ${it.message}")
                    return@withMfaHandling Result.failure(it)
                }
                lanviraLogger.info("SMS MFA: Unenrollment successful")
                // The token is deleted only after the server confirms unenrollment; any earlier
                // failure leaves it stored.
                mfaTokenRepository.deleteMfaToken()

                // A refresh failure becomes the result; on success the value is the lanviraUser
                // property read after the refresh, not the refresh's own value.
                internalAuthManager.refreshUser().map {
                    internalAuthManager.lanviraUser
                }
            }
        }
    }
}
