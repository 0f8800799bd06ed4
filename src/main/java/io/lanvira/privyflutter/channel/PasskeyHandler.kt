/*
 * Routes four Flutter method-channel calls for passkey sign-up, login, linking and unlinking to
 * the passkey API on LanviraManager.lanvira. onMethodCall reads the string arguments and, if the
 * relying party or credential ID is null or empty, answers at once with INVALID_ARGUMENT.
 * Otherwise it hands off to a private helper, which launches a coroutine in the injected scope and
 * awaits the passkey call. The helper answers the result with a serialized user map on success, or
 * with an operation-specific error code on a failed Result or a thrown exception.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.auth.LanviraUser
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The names given to MethodHandler must match the when branches below; a name in the set with no
 * branch falls to notImplemented.
 */
class PasskeyHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(
    setOf(PASSKEY_SIGNUP, PASSKEY_LOGIN, PASSKEY_LINK, PASSKEY_UNLINK)
) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            PASSKEY_SIGNUP -> {
                val relyingParty: String? = call.argument<String>("relyingParty")
                // Display name is optional and is passed on as null when the Dart side omits it.
                val displayName: String? = call.argument<String>("displayName")
                // isNullOrEmpty also smart-casts relyingParty to a non-null String for
                // handleSignup; both a missing key and "" are rejected here.
                if (relyingParty.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Relying party is required for passkey signup", null)
                    // Returning stops the handler from also starting the signup, so the result is
                    // answered only once.
                    return
                }
                handleSignup(relyingParty, displayName, result)
            }
            PASSKEY_LOGIN -> {
                val relyingParty: String? = call.argument<String>("relyingParty")
                if (relyingParty.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Relying party is required for passkey login", null)
                    return
                }
                handleLogin(relyingParty, result)
            }
            PASSKEY_LINK -> {
                val relyingParty: String? = call.argument<String>("relyingParty")
                val displayName: String? = call.argument<String>("displayName")
                if (relyingParty.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Relying party is required for passkey link", null)
                    return
                }
                handleLink(relyingParty, displayName, result)
            }
            PASSKEY_UNLINK -> {
                // Unlinking is keyed by the credential ID rather than by a relying party.
                val credentialId: String? = call.argument<String>("credentialId")
                if (credentialId.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Credential ID is required for passkey unlink", null)
                    return
                }
                handleUnlink(credentialId, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleSignup(relyingParty: String, displayName: String?, result: MethodChannel.Result) {
        // launch returns at once, so onMethodCall finishes before the result is answered; the
        // answer comes later from inside the coroutine.
        coroutineScope.launch {
            try {
                val signupResult = LanviraManager.lanvira.passkey.signup(relyingParty, displayName)
                // onSuccess returns the same Result, which lets onFailure be chained; only one of
                // the two blocks runs for a given outcome.
                signupResult.onSuccess { user: LanviraUser ->
                    val serialized: Map<String, Any?> = serializeUser(user)
                    result.postSuccess(serialized)
                }.onFailure { error: Throwable ->
                    result.postError("PASSKEY_SIGNUP_ERROR", error.message, null)
                }
            } catch (e: Exception) {
                // Catches exceptions thrown outside the returned Result, such as from the call
                // itself or from serializeUser. It uses the same code, so the Dart side sees one
                // error code per operation.
                result.postError("PASSKEY_SIGNUP_ERROR", e.message, null)
            }
        }
    }

    private fun handleLogin(relyingParty: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // Login takes only the relying party; unlike signup and link it sends no display
                // name.
                val loginResult = LanviraManager.lanvira.passkey.login(relyingParty)
                loginResult.onSuccess { user: LanviraUser ->
                    val serialized: Map<String, Any?> = serializeUser(user)
                    result.postSuccess(serialized)
                }.onFailure { error: Throwable ->
                    result.postError("PASSKEY_LOGIN_ERROR", error.message, null)
                }
            } catch (e: Exception) {
                result.postError("PASSKEY_LOGIN_ERROR", e.message, null)
            }
        }
    }

    private fun handleLink(relyingParty: String, displayName: String?, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val linkResult = LanviraManager.lanvira.passkey.link(relyingParty, displayName)
                linkResult.onSuccess { user: LanviraUser ->
                    val serialized: Map<String, Any?> = serializeUser(user)
                    result.postSuccess(serialized)
                }.onFailure { error: Throwable ->
                    result.postError("PASSKEY_LINK_ERROR", error.message, null)
                }
            } catch (e: Exception) {
                result.postError("PASSKEY_LINK_ERROR", e.message, null)
            }
        }
    }

    private fun handleUnlink(credentialId: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val unlinkResult = LanviraManager.lanvira.passkey.unlink(credentialId)
                // Unlink also yields a LanviraUser, which is serialized the same way as for the
                // other three operations.
                unlinkResult.onSuccess { user: LanviraUser ->
                    val serialized: Map<String, Any?> = serializeUser(user)
                    result.postSuccess(serialized)
                }.onFailure { error: Throwable ->
                    result.postError("PASSKEY_UNLINK_ERROR", error.message, null)
                }
            } catch (e: Exception) {
                result.postError("PASSKEY_UNLINK_ERROR", e.message, null)
            }
        }
    }

    companion object {
        /**
         * These strings are the method names the Dart side must send on the channel; onMethodCall
         * matches them exactly.
         */
        private const val PASSKEY_SIGNUP = "passkeySignup"
        private const val PASSKEY_LOGIN = "passkeyLogin"
        private const val PASSKEY_LINK = "passkeyLink"
        private const val PASSKEY_UNLINK = "passkeyUnlink"
    }
}
