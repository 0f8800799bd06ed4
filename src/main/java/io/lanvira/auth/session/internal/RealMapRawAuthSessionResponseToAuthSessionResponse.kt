/*
 * Turns a raw backend session response into an AuthSessionResponse. The action string is mapped to
 * a SessionUpdateAction, the user is converted with toInternalLanviraUser, and the caller's login
 * method is passed through. A "set" action needs both tokens; without them, as with an
 * unrecognised action, the result falls back to Clear after logging an error.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMapRawAuthSessionResponseToAuthSessionResponse(
    private val logger: LanviraLogger
) : MapRawAuthSessionResponseToAuthSessionResponse {

    override fun invoke(
        rawAuthSessionResponse: RawAuthSessionResponse,
        loginMethod: LoginMethod
    ): AuthSessionResponse {

        // The action is lowercased first, so "SET" and "Set" match "set".
        val sessionUpdateAction = when (rawAuthSessionResponse.sessionUpdateAction.lowercase()) {
            "clear" -> SessionUpdateAction.Clear
            "set" -> {
                // The tokens must be present for Set, because Set holds non-null tokens.
                val authSessionResponseTokens = rawAuthSessionResponse.toAuthSessionResponseTokensOrNull()

                if (authSessionResponseTokens == null) {
                    logger.error("Lanvira backend failed to return session tokens. Please reach out to customer support.")
                    SessionUpdateAction.Clear
                } else {
                    SessionUpdateAction.Set(authSessionResponseTokens)
                }
            }
            "ignore" -> SessionUpdateAction.Ignore(rawAuthSessionResponse.toAuthSessionResponseTokensOrNull())
            else -> {
                logger.error("Unexpected session update action received. Please reach out to customer support.")
                SessionUpdateAction.Clear
            }
        }

        // The user is converted whichever action was chosen, including Clear.
        return AuthSessionResponse(
            user = rawAuthSessionResponse.user.toInternalLanviraUser(),
            sessionUpdateAction = sessionUpdateAction,
            loginMethod = loginMethod,
        )
    }

    private fun RawAuthSessionResponse.toAuthSessionResponseTokensOrNull(): AuthSessionResponseTokens? {
        // A null or empty access or refresh token yields null. identityToken is copied as it is
        // and may be null.
        return if (token.isNullOrEmpty() || refreshToken.isNullOrEmpty()) {
            null
        } else {
            AuthSessionResponseTokens(
                token = token,
                refreshToken = refreshToken,
                identityToken = identityToken
            )
        }
    }
}
