/*
 * Runs the two TOTP enrollment steps, each inside InternalAuthManager.ensureAuthenticated, whose
 * session's access token authorizes the TotpMfaRepository call. generateSecret comes first and
 * hands the secret to the caller; submit then sends a code the authenticator app derived from that
 * secret. Only generateSecret attaches the stored MFA token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

/**
 * TOTP enrollment: generates the secret for the authenticator app, then links it with a code.
 * On success the stored MFA token and signer key are cleared and the user is refreshed.
 */
@Inject
internal class RealMfaTotpEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
) : MfaTotpEnrollment {
    /**
     * The response's totpSecret and totpAuthUrl are copied into TotpSecret unchanged; a failure is
     * logged and passed back as it is.
     */
    override suspend fun generateSecret(): Result<TotpSecret> {
        lanviraLogger.info("TOTP MFA Enrollment: Generating secret")
        return internalAuthManager.ensureAuthenticated { session ->
            totpMfaRepository.initialize(
                authToken = session.accessToken,
                mfaToken = mfaTokenRepository.retrieveMfaToken(),
            ).toResult()
                .fold(
                    onSuccess = { response ->
                        lanviraLogger.info("TOTP MFA Enrollment: Secret generated")
                        Result.success(TotpSecret(secret = response.totpSecret, authUrl = response.totpAuthUrl))
                    },
                    onFailure = { error ->
                        lanviraLogger.error("TOTP MFA Enrollment: Failed to generate secret - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }

    /**
     * The enroll response body is not used: success clears the stored MFA token and signer key,
     * then the user comes from internalAuthManager.lanviraUser once refreshUser succeeds. Because
     * clearing happens first, a failed refresh leaves them cleared while submit reports failure.
     */
    override suspend fun submit(code: String): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA Enrollment: Submitting code")
        // A failure from enroll is logged and returned without touching the stored MFA token or
        // signer key.
        return internalAuthManager.ensureAuthenticated { session ->
            totpMfaRepository.enroll(
                code = code,
                authToken = session.accessToken,
            ).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("TOTP MFA Enrollment: Successfully enrolled")
                        mfaTokenRepository.deleteMfaToken()
                        userSignerKeyManager.clearStoredKey()
                        internalAuthManager.refreshUser()
                            .map { internalAuthManager.lanviraUser }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("TOTP MFA Enrollment: Failed - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }
}
