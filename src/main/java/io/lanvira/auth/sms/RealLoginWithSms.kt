/*
 * Drives SMS one-time-code flows: sendCode asks the repository to text a code and remembers the
 * number, and the login, link and update calls pass a code and phone number to the internal auth
 * manager. loginWithCode and linkWithCode fall back to the remembered number, so calling sendCode
 * first lets them omit it; updateWithCode always needs the number given. Unlink runs inside
 * ensureAuthenticated and hands an Sms account type to the manager's unlink.
 */
package io.lanvira.auth.sms

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * The remembered number lives in this instance, so sendCode and the later code call must go
 * through the same object for the fallback to apply.
 */
@Inject
internal class RealLoginWithSms(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSms {
    /**
     * Set only by a successful sendCode. Used as the fallback number when loginWithCode or
     * linkWithCode get none.
     */
    private var smsOtpSentTo: String? = null

    /**
     * A failed send leaves smsOtpSentTo as it was, so an earlier successful number stays the
     * fallback; the error is logged and still returned.
     */
    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        return authRepository
            .sendOtp(
                OtpRequestType.Phone(phoneNumber),
            ).toResult()
            .also {
                if (it.isSuccess) {
                    smsOtpSentTo = phoneNumber
                }
            }.also {
                it.exceptionOrNull()?.let {
                    lanviraLogger.error("Error sending OTP: ${it.message}")
                }
            }
    }

    override suspend fun loginWithCode(
        code: String,
        phoneNumber: String?,
    ): Result<LanviraUser> {
        // An explicit number wins: after sendCode("+15550100"), loginWithCode(code, "+15550199")
        // uses the latter and loginWithCode(code) uses the former.
        val number = phoneNumber ?: smsOtpSentTo
        // With neither number, the call fails here before any network request.
        if (number == null) {
            return Result.failure(
                AuthenticationException(
                    message = "Phone number not specified.",
                ),
            )
        }
        return internalAuthManager.login(
            loginType =
                LoginType.Sms(
                    phoneNumber = number,
                    code = code,
                ),
        )
    }

    override suspend fun linkWithCode(
        code: String,
        phoneNumber: String?,
    ): Result<LanviraUser> {
        val number = phoneNumber ?: smsOtpSentTo
        if (number == null) {
            return Result.failure(
                AuthenticationException(
                    message = "Phone number not specified.",
                ),
            )
        }
        return internalAuthManager.linkAccount(
            linkType =
                LinkType.Sms(
                    phoneNumber = number,
                    code = code,
                ),
        )
    }

    override suspend fun updateWithCode(
        code: String,
        phoneNumber: String,
    ): Result<Unit> {
        // No fallback here: the remembered number is ignored and the given one is used.
        return internalAuthManager.updateAccount(
            loginType =
                LoginType.Sms(
                    phoneNumber = phoneNumber,
                    code = code,
                ),
        )
    }

    override suspend fun unlink(phoneNumber: String): Result<LanviraUser> {
        // The session argument goes unused; unlink needs only the account type.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(
                accountType = UnlinkAccountType.Sms(phoneNumber),
            )
        }
    }
}
