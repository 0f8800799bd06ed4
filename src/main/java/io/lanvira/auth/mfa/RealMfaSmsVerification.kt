package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Internal implementation of MfaSmsVerification.
 *
 * Handles SMS-based MFA verification - sending codes and validating them.
 * Saves MFA tokens on successful verification.
 *
 * **Verification flow:**
 * 1. Call sendCode() to send SMS code to enrolled phone
 * 2. User receives code via SMS
 * 3. Call submit(code) with the received code
 * 4. On success, MFA token is saved
 *
 * **Error handling:**
 * - Failed verifications delete existing MFA tokens
 */
@Inject
internal class RealMfaSmsVerification(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
) : MfaSmsVerification {
    /**
     * Sends a code to the enrolled phone without passing any MFA token, so it works before a token
     * has been saved. A failure is logged and returned as a failed Result, not thrown.
     */
    override suspend fun sendCode(): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Sending code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.initialize(
                phoneNumber = null,
                authToken = session.accessToken,
                mfaToken = null,
            ).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Verification: Code sent successfully")
                        Result.success(Unit)
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Verification: Failed to send code - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }

    /**
     * The code is sent exactly as given, with no trimming or format check here. On success, the
     * token from the response is saved for later MFA-gated calls. On any failure, including a
     * wrong code, the saved MFA token is deleted, so no earlier token is left behind.
     */
    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Verifying code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.verify(
                code = code,
                authToken = session.accessToken,
            ).toResult()
                .fold(
                    onSuccess = { response ->
                        lanviraLogger.info("SMS MFA Verification: Verification successful")
                        lanviraLogger.internal("SMS MFA Verification: Saving MFA token")
                        mfaTokenRepository.saveMfaToken(response.token)
                        Result.success(Unit)
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Verification: Failed - ${error.message}")
                        // Delete local token on error
                        mfaTokenRepository.deleteMfaToken()
                        Result.failure(error)
                    },
                )
        }
    }
}
