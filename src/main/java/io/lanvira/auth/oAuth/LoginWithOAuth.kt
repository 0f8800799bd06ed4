/*
 * Contract for signing in, linking or unlinking an OAuth provider; each call suspends and returns
 * the resulting user wrapped in a Result.
 */
package io.lanvira.auth.oAuth

import io.lanvira.auth.LanviraUser

interface LoginWithOAuth {
    suspend fun login(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser>

    suspend fun link(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser>

    suspend fun unlink(
        oAuthProvider: OAuthProvider,
        subject: String,
    ): Result<LanviraUser>
}
