/*
 * Signs in with, links, or unlinks an OAuth provider account. login and link share authorize and
 * then pass its code, local verifier and state to InternalAuthManager.login or linkAccount; link
 * runs inside ensureAuthenticated and hands the session's access token to generateOAuthUrl, while
 * login hands none. unlink opens no browser.
 */
package io.lanvira.auth.oAuth

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import me.tatarka.inject.annotations.Inject
import java.net.URI
import java.net.URLDecoder

@Inject
internal class RealLoginWithOAuth(
    private val oAuthHandler: OAuthHandler,
    private val pkceHelper: PKCEHelper,
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithOAuth {

    override suspend fun login(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser> {
        // Any failure from authorize is returned before InternalAuthManager.login is reached, so
        // no login request is made.
        val params = authorize(oAuthProvider, appUrlScheme, authToken = null)
            .getOrElse { return Result.failure(it) }
        return internalAuthManager.login(
            LoginType.OAuth(
                provider = params.provider,
                authorizationCode = params.authorizationCode,
                codeVerifier = params.codeVerifier,
                stateCode = params.stateCode,
            ),
        )
    }

    override suspend fun link(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser> {
        // The labeled return leaves only the lambda, so the failure becomes ensureAuthenticated's
        // result and linkAccount is skipped.
        return internalAuthManager.ensureAuthenticated { session ->
            val params = authorize(oAuthProvider, appUrlScheme, authToken = session.accessToken)
                .getOrElse { return@ensureAuthenticated Result.failure(it) }
            internalAuthManager.linkAccount(
                LinkType.OAuth(
                    provider = params.provider,
                    authorizationCode = params.authorizationCode,
                    codeVerifier = params.codeVerifier,
                    stateCode = params.stateCode,
                ),
            )
        }
    }

    override suspend fun unlink(
        oAuthProvider: OAuthProvider,
        subject: String,
    ): Result<LanviraUser> {
        // The session parameter is ignored; unlink runs as ensureAuthenticated's callback.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.OAuth(oAuthProvider, subject))
        }
    }

    /**
     * Runs the browser part of the flow: a fresh PKCE verifier and state, the provider URL from
     * the server, the Custom Tab, and the redirect back into the app.
     */
    private suspend fun authorize(
        provider: OAuthProvider,
        appUrlScheme: String,
        authToken: String?,
    ): Result<OAuthAuthenticateParams> {
        val codeVerifier = pkceHelper.generateCodeVerifier()
        val stateCode = pkceHelper.generateStateCode()
        val initRequest = OAuthInitRequest(
            provider = provider,
            redirectUri = "$appUrlScheme://",
            codeChallenge = pkceHelper.deriveCodeChallenge(codeVerifier),
            stateCode = stateCode,
        )
        val authUrl = authRepository.generateOAuthUrl(initRequest, authToken).toResult()
            .getOrElse {
                lanviraLogger.error("OAuth: Failed to get the authorization URL - ${it.message}")
                return Result.failure(it)
            }.url

        // The waiter is registered before the tab opens, so an early redirect is not lost.
        val redirectUrl = coroutineScope {
            // CoroutineStart.UNDISPATCHED runs the async body on this thread right away, up to its
            // first suspension inside awaitCustomTabResult, before launchCustomTab is called.
            val redirect = async(start = CoroutineStart.UNDISPATCHED) { OAuthDataManager.awaitCustomTabResult() }
            oAuthHandler.launchCustomTab(authUrl)
            // coroutineScope returns the awaited Result; if launchCustomTab throws, the scope
            // cancels the waiting child and rethrows.
            redirect.await()
        }.getOrElse {
            lanviraLogger.error("OAuth: No redirect received - ${it.message}")
            return Result.failure(it)
        }

        // The stateCode passed on is the one read from the redirect; the locally generated one
        // goes only into the init request.
        val query = redirectUrl.toOAuthRedirectQueryParams()
            ?: return Result.failure(AuthenticationException("OAuth redirect is missing the authorization code or state."))
        return Result.success(
            OAuthAuthenticateParams(
                provider = provider,
                authorizationCode = query.code,
                codeVerifier = codeVerifier,
                stateCode = query.state,
            ),
        )
    }
}

/**
 * Reads "code" and "state" from the redirect URL's query; null when either is missing.
 */
internal fun String.toOAuthRedirectQueryParams(): OAuthRedirectQueryParams? {
    // A URL that URI cannot parse, or one with no query, gives null. rawQuery keeps the
    // percent-encoding, so an encoded & or = inside a value does not split it.
    val query = runCatching { URI(this).rawQuery }.getOrNull() ?: return null
    val params = query.split('&').mapNotNull { pair ->
        val parts = pair.split('=', limit = 2)
        if (parts.size == 2) {
            URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts[1], Charsets.UTF_8)
        } else {
            null
        }
    }.toMap()
    val code = params["code"] ?: return null
    val state = params["state"] ?: return null
    return OAuthRedirectQueryParams(code = code, state = state)
}
