/*
 * Runs the Flutter call loginWithCustomAccessToken as a login with the custom access token, inside
 * a coroutine launched on the supplied scope. It replies later through result with either the
 * serialized user or a LOGIN_ERROR. onMethodCall returns as soon as the coroutine is launched,
 * without waiting for the login.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CustomAuthHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(setOf(LOGIN_WITH_CUSTOM_ACCESS_TOKEN)) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        when (call.method) {
            LOGIN_WITH_CUSTOM_ACCESS_TOKEN -> handleLoginWithCustomAccessToken(result)
            else -> result.notImplemented()
        }

    private fun handleLoginWithCustomAccessToken(result: MethodChannel.Result) {
        // A failed Result and an exception thrown during the call both produce a LOGIN_ERROR with
        // the error's message, so Dart sees a single error code for either case.
        coroutineScope.launch {
            try {
                LanviraManager.lanvira.customAuth.loginWithCustomAccessToken().fold(
                    onSuccess = { lanviraUser -> result.postSuccess(serializeUser(lanviraUser)) },
                    onFailure = { error -> result.postError("LOGIN_ERROR", error.message, null) }
                )
            } catch (e: Exception) {
                result.postError("LOGIN_ERROR", e.message, null)
            }
        }
    }
    
    private companion object {
        const val LOGIN_WITH_CUSTOM_ACCESS_TOKEN = "loginWithCustomAccessToken"
    }
}
