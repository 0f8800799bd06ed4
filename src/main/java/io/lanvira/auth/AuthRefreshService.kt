package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.network.ApiResult

/**
 * Interface for triggering session refresh from other repositories.
 */
internal interface AuthRefreshService {
    /**
     * Refreshes the authentication session.
     *
     * @param authToken The current auth token
     * @param refreshToken The current refresh token
     * @param currentLoginMethod The current login method
     * @return [ApiResult] containing the new session response or an error
     */
    suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod?
    ): ApiResult<AuthSessionResponse>
}
