/*
 * Checks one TOTP code inside InternalAuthManager.ensureAuthenticated, using the session's access
 * token, and records the outcome in MfaTokenRepository, where RealMfaManager.withMfaHandling reads
 * it through retrieveMfaToken for the operations it runs and retries.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Verifies a TOTP code; the MFA token from a successful verification is saved, and any saved token
 * is deleted when verification fails.
 */
@Inject
internal class RealMfaTotpVerification(
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
) : MfaTotpVerification {
    /**
     * No MFA token is sent with the verify call. On failure the saved token is deleted before the
     * error is returned, so later operations run with no MFA token rather than an older one; on
     * success response.token is saved.
     */
    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("TOTP MFA Verification: Verifying code")
        return internalAuthManager.ensureAuthenticated { session ->
            totpMfaRepository.verify(
                code = code,
                authToken = session.accessToken,
            ).toResult()
                .fold(
                    onSuccess = { response ->
                        lanviraLogger.info("TOTP MFA Verification: Verification successful")
                        lanviraLogger.internal("TOTP MFA Verification: Saving MFA token")
                        mfaTokenRepository.saveMfaToken(response.token)
                        Result.success(Unit)
                    },
                    onFailure = { error ->
                        lanviraLogger.error("TOTP MFA Verification: Failed - ${error.message}")
                        mfaTokenRepository.deleteMfaToken()
                        Result.failure(error)
                    },
                )
        }
    }
}
