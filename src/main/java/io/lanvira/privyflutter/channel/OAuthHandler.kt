/*
 * Bridges three Flutter method-channel calls (OAuth login, link and unlink) to the OAuth API of
 * the client held by LanviraManager. Each call's arguments are checked synchronously first, and
 * any missing or unknown provider, or a missing subject for unlink, is answered at once with
 * INVALID_ARGUMENT. Calls that pass these checks launch a coroutine in the injected scope. That
 * coroutine runs the OAuth operation and replies with the serialized user, or with an
 * operation-specific error code.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles OAuth login, link, and unlink operations.
 */
class OAuthHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(setOf(OAUTH_LOGIN, OAUTH_LINK, OAUTH_UNLINK)) {

    private companion object {
        private const val OAUTH_LOGIN = "oauthLogin"
        private const val OAUTH_LINK = "oauthLink"
        private const val OAUTH_UNLINK = "oauthUnlink"
    }

    /**
     * Any method name other than the three constants is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            OAUTH_LOGIN -> login(call, result)
            OAUTH_LINK -> link(call, result)
            OAUTH_UNLINK -> unlink(call, result)
            else -> result.notImplemented()
        }
    }

    private fun login(call: MethodCall, result: MethodChannel.Result) {
        val providerString = call.argument<String>("provider")
        // A missing app URL scheme becomes an empty string and is passed to the OAuth call
        // unchanged, not rejected.
        val appUrlScheme = call.argument<String>("appUrlScheme") ?: ""
        
        if (providerString.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Provider is required for OAuth login", null)
            return
        }
        
        // An unknown provider name makes valueOf throw IllegalArgumentException, which becomes
        // INVALID_ARGUMENT with its message; the return stops login before any coroutine is
        // launched.
        val provider = try {
            convertToOAuthProvider(providerString)
        } catch (e: IllegalArgumentException) {
            result.error("INVALID_ARGUMENT", e.message, null)
            return
        }
        
        // Failures returned inside the Result reach onFailure, while exceptions thrown outside it
        // reach the catch; both are reported as LOGIN_ERROR.
        coroutineScope.launch {
            try {
                val oAuth = LanviraManager.lanvira.oAuth
                oAuth.login(provider, appUrlScheme).fold(
                    onSuccess = { user -> result.success(serializeUser(user)) },
                    onFailure = { exception -> result.error("LOGIN_ERROR", exception.message, null) }
                )
            } catch (e: Exception) {
                result.error("LOGIN_ERROR", e.message, null)
            }
        }
    }
    
    /**
     * Follows the same steps as login, but calls link and reports failures as LINK_ERROR.
     */
    private fun link(call: MethodCall, result: MethodChannel.Result) {
        val providerString = call.argument<String>("provider")
        val appUrlScheme = call.argument<String>("appUrlScheme") ?: ""
        
        if (providerString.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Provider is required for OAuth link", null)
            return
        }
        
        val provider = try {
            convertToOAuthProvider(providerString)
        } catch (e: IllegalArgumentException) {
            result.error("INVALID_ARGUMENT", e.message, null)
            return
        }
        
        coroutineScope.launch {
            try {
                val oAuth = LanviraManager.lanvira.oAuth
                oAuth.link(provider, appUrlScheme).fold(
                    onSuccess = { user -> result.success(serializeUser(user)) },
                    onFailure = { exception -> result.error("LINK_ERROR", exception.message, null) }
                )
            } catch (e: Exception) {
                result.error("LINK_ERROR", e.message, null)
            }
        }
    }
    
    /**
     * Unlink takes a subject instead of an app URL scheme, and both provider and subject must be
     * non-null and non-empty before the provider name is converted.
     */
    private fun unlink(call: MethodCall, result: MethodChannel.Result) {
        val providerString = call.argument<String>("provider")
        val subject = call.argument<String>("subject")
        
        if (providerString.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Provider is required for OAuth unlink", null)
            return
        }
        
        if (subject.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Subject is required for OAuth unlink", null)
            return
        }
        
        val provider = try {
            convertToOAuthProvider(providerString)
        } catch (e: IllegalArgumentException) {
            result.error("INVALID_ARGUMENT", e.message, null)
            return
        }
        
        coroutineScope.launch {
            try {
                val oAuth = LanviraManager.lanvira.oAuth
                // The provider and subject are passed together to unlink, and on success the
                // returned user is serialized as the reply.
                oAuth.unlink(provider, subject).fold(
                    onSuccess = { user -> result.success(serializeUser(user)) },
                    onFailure = { exception -> result.error("UNLINK_ERROR", exception.message, null) }
                )
            } catch (e: Exception) {
                result.error("UNLINK_ERROR", e.message, null)
            }
        }
    }
    
    private fun convertToOAuthProvider(providerString: String): OAuthProvider {
        // Convert first letter to uppercase for enum lookup
        val capitalizedProvider = providerString.replaceFirstChar { it.uppercase() }
        // Only the first character is changed: "apple" becomes "Apple", and "APPLE" stays "APPLE".
        // valueOf succeeds only if the result exactly matches an enum constant name.
        return OAuthProvider.valueOf(capitalizedProvider)
    }
}
