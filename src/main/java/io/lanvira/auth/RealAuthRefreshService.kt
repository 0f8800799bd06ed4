/*
 * Shares session refresh results between calls that hold the same access and refresh tokens. The
 * mutex covers the lookup, the repository call and the await, so calls run one at a time and a
 * stored task is already finished when found. A caller with stale tokens thus gets the earlier
 * result instead of making a second repository request. Errors drop their entry; successes drop it
 * only in the cases tested below.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.di.KmpAppScope
import io.lanvira.network.ApiResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

@Inject
@KmpAppScope
internal class RealAuthRefreshService(private val authRepository: AuthRepository): AuthRefreshService {

    // Refresh tasks keyed by the tokens they were started with, so repeated calls share one result.
    private val tasks = mutableMapOf<AuthTokens, Deferred<ApiResult<AuthSessionResponse>>>()
    private val mutex = Mutex()

    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod?
    ) = coroutineScope {
        // Both tokens form the key, so a refresh started with a different refresh token is not
        // shared.
        val currentAuthTokens = AuthTokens(authToken, refreshToken)
        mutex.withLock {
            val existing = tasks[currentAuthTokens]
            if (existing != null) {
                val result = existing.await()

                if (result != null) {
                    return@coroutineScope result
                }
            }

            val deferred = async {
                authRepository.refreshSession(authToken, refreshToken, currentLoginMethod)
            }
            tasks[currentAuthTokens] = deferred

            val result = deferred.await()

            when (result) {
                is ApiResult.Success -> {
                    val authSessionResponse = result.value
                    // The entry is kept only when the reply carries tokens other than the key. For
                    // example, refreshing (a1, r1) into Set(a2, r2) keeps the entry, so a later
                    // call still holding (a1, r1) gets (a2, r2) without a repository call. A reply
                    // of (a1, r1), or any Ignore, removes it.
                    if (authSessionResponse.getAccessToken() == currentAuthTokens.accessToken && authSessionResponse.getRefreshToken() == currentAuthTokens.refreshToken || authSessionResponse.sessionUpdateAction is SessionUpdateAction.Ignore) {
                        tasks.remove(currentAuthTokens)
                    }

                    return@coroutineScope result
                }

                is ApiResult.Error -> {
                    // A failed task is dropped, so a later call with the same tokens tries again.
                    tasks.remove(currentAuthTokens)
                    return@coroutineScope result
                }
            }
        }
    }

    /**
     * Clear yields null, which never equals the non-null key, so a Clear result stays cached.
     */
    private fun AuthSessionResponse.getAccessToken(): String? {
        return when (val action = this.sessionUpdateAction) {
            is SessionUpdateAction.Set -> action.authSessionResponseTokens.token
            SessionUpdateAction.Clear -> null
            is SessionUpdateAction.Ignore -> action.authSessionResponseTokens?.token
        }
    }

    private fun AuthSessionResponse.getRefreshToken(): String? {
        return when (val action = this.sessionUpdateAction) {
            is SessionUpdateAction.Set -> action.authSessionResponseTokens.refreshToken
            SessionUpdateAction.Clear -> null
            is SessionUpdateAction.Ignore -> action.authSessionResponseTokens?.refreshToken
        }
    }
}
