/*
 * Implements the email one-time-code flow: sendCode requests an OTP through AuthRepository, and
 * loginWithCode, linkWithCode and updateWithCode submit the code to InternalAuthManager. The
 * address of the last successful send is remembered in emailOtpSentTo, so login and link can omit
 * the email when they follow sendCode on the same instance, while updateWithCode and unlink always
 * take it explicitly.
 */
package io.lanvira.auth.email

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

@Inject
internal class RealLoginWithEmail(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithEmail {
    /**
     * Set only on a successful send and never cleared here, so a later failed send keeps the
     * earlier address.
     */
    private var emailOtpSentTo: String? = null

    override suspend fun sendCode(email: String): Result<Unit> {
        return authRepository
            .sendOtp(
                OtpRequestType.Email(email),
            ).toResult()
            .also {
                if (it.isSuccess) {
                    emailOtpSentTo = email
                }
            }.also {
                // Failures are logged but still returned unchanged to the caller.
                it.exceptionOrNull()?.let {
                    lanviraLogger.error("Error sending OTP: ${it.message}")
                }
            }
    }

    override suspend fun loginWithCode(
        code: String,
        email: String?,
    ): Result<LanviraUser> {
        // An explicit email wins over the remembered one, so passing an address different from the
        // one sendCode used submits the code for that other address.
        val address = email ?: emailOtpSentTo
        // With no address given or remembered, this fails without contacting the auth manager.
        if (address == null) {
            return Result.failure(
                AuthenticationException(
                    message = "Email address not specified.",
                ),
            )
        }
        return internalAuthManager.login(
            loginType =
                LoginType.Email(
                    emailAddress = address,
                    code = code,
                ),
        )
    }

    override suspend fun linkWithCode(
        code: String,
        email: String?,
    ): Result<LanviraUser> {
        val address = email ?: emailOtpSentTo
        if (address == null) {
            return Result.failure(
                AuthenticationException(
                    message = "Email address not specified.",
                ),
            )
        }
        // The address is resolved the same way as for login, but the code is used to link this
        // email to the current account.
        return internalAuthManager.linkAccount(
            linkType =
                LinkType.Email(
                    emailAddress = address,
                    code = code,
                ),
        )
    }

    override suspend fun updateWithCode(
        code: String,
        email: String,
    ): Result<Unit> {
        return internalAuthManager.updateAccount(
            loginType =
                LoginType.Email(
                    emailAddress = email,
                    code = code,
                ),
        )
    }

    override suspend fun unlink(email: String): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated { session ->
            internalAuthManager.unlink(
                accountType = UnlinkAccountType.Email(email),
            )
        }
    }
}
