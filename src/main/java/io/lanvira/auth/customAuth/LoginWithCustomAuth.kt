package io.lanvira.auth.customAuth

import io.lanvira.auth.LanviraUser

/**
 * LoginWithCustomAuth type definition, defines the methods available for logging in with a
 * custom access token.
 */
interface LoginWithCustomAuth {

    /**
     * Set the token provider function for retrieving your user's access token.
     * @param tokenProvider A suspend function that returns the access token to be used for Lanvira
     * authentication.
     */
    fun setTokenProvider(tokenProvider: suspend () -> String?)

    /**
     * Attempts to log in the current user with an access token. Access token is passed from the
     * [tokenProvider].
     *
     * @return A [Result] containing the authenticated `LanviraUser`
     */
    suspend fun loginWithCustomAccessToken(): Result<LanviraUser>
}
