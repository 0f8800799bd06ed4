/*
 * Logs a user in with an access token obtained on demand from a caller-supplied suspend provider.
 * The provider is kept here and also handed to InternalAuthManager, so setTokenProvider must run
 * before loginWithCustomAccessToken. Each login calls the provider once and forwards its token as
 * a CustomAccessToken login.
 */
package io.lanvira.auth.customAuth

import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithCustomAuth(
    private val internalAuthManager: InternalAuthManager,
) : LoginWithCustomAuth {
    private var tokenProvider: (suspend () -> String?)? = null

    override fun setTokenProvider(tokenProvider: suspend () -> String?) {
        this.tokenProvider = tokenProvider
        internalAuthManager.setTokenProvider(tokenProvider)
    }

    override suspend fun loginWithCustomAccessToken(): Result<LanviraUser> {
        // Read once into a local so the null check and the call use the same provider.
        val currentTokenProvider = tokenProvider
        if (currentTokenProvider == null) {
            return Result.failure(
                CustomAuthException("Token provider must be set before calling loginWithCustomAccessToken."),
            )
        }

        val accessToken = currentTokenProvider()
        // A null token fails the login without contacting the auth manager.
        if (accessToken == null) {
            return Result.failure(
                CustomAuthException("Access token retrieved from token provider is null, logging user out."),
            )
        }

        return internalAuthManager.login(
            loginType = LoginType.CustomAccessToken(accessToken),
        )
    }
}
