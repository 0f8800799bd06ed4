/*
 * Runs the two SMS enrollment steps, each inside InternalAuthManager.ensureAuthenticated, whose
 * session supplies the access token for the SmsMfaRepository call. sendCode comes before submit,
 * because submit needs the code that sendCode had sent to the number. sendCode always passes a
 * non-null phone number, so the repository requests an enrollment code, and it attaches any stored
 * MFA token; submit sends no MFA token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

/**
 * SMS enrollment: sends a code to the new phone number, then enrolls that number with the code.
 * On success the stored MFA token and signer key are cleared and the user is refreshed.
 */
@Inject
internal class RealMfaSmsEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
) : MfaSmsEnrollment {
    /**
     * A repository failure is logged and returned as it is; on success the response carries
     * nothing, so Unit is returned.
     */
    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Enrollment: Sending code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.initialize(
                phoneNumber = phoneNumber,
                authToken = session.accessToken,
                mfaToken = mfaTokenRepository.retrieveMfaToken(),
            ).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Enrollment: Code sent successfully")
                        Result.success(Unit)
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Enrollment: Failed to send code - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }

    /**
     * The LanviraUserResponse from enroll is discarded; the returned user is read from
     * internalAuthManager.lanviraUser after refreshUser succeeds, so a failed refresh makes submit
     * fail even though the number is already enrolled.
     */
    override suspend fun submit(
        code: String,
        phoneNumber: String,
    ): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA Enrollment: Submitting code")
        // The MFA token and signer key are cleared before the refresh, so they stay cleared even
        // when the refresh fails.
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.enroll(
                phoneNumber = phoneNumber,
                code = code,
                authToken = session.accessToken,
            ).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Enrollment: Successfully enrolled")
                        mfaTokenRepository.deleteMfaToken()
                        userSignerKeyManager.clearStoredKey()
                        internalAuthManager.refreshUser()
                            .map { internalAuthManager.lanviraUser }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Enrollment: Failed - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }
}
