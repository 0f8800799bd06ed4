/*
 * Bridges Flutter method-channel calls for authentication to the shared `LanviraManager.lanvira`
 * client. `onMethodCall` routes each method name to a private handler. Each handler launches a
 * coroutine on the injected scope and answers the channel `result` asynchronously through
 * `postSuccess` or `postError`. Failures are reported under a per-method error code carrying the
 * exception message.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeAuthState
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for Authentication-related Flutter method calls.
 * Logout, authState, getUser
 */
class AuthHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(
    setOf(
        LOGOUT,
        AWAIT_READY,
        GET_USER,
        REFRESH_USER,
        GET_ACCESS_TOKEN,
        GET_AUTH_STATE
    )
) {

    /**
     * These strings are the names the Dart side calls. Each must appear both in the set passed to
     * `MethodHandler` and in the `when` in `onMethodCall`.
     */
    companion object {
        private const val LOGOUT = "logout"
        private const val AWAIT_READY = "awaitReady"
        private const val GET_USER = "getUser"
        private const val REFRESH_USER = "refreshUser"
        private const val GET_ACCESS_TOKEN = "getAccessToken"
        private const val GET_AUTH_STATE = "getAuthState"
    }

    /**
     * Dispatches by name. Any name without a branch here is answered with `notImplemented`.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            LOGOUT -> handleLogout(result)
            AWAIT_READY -> handleAwaitReady(result)
            GET_USER -> handleGetUser(result)
            REFRESH_USER -> handleRefreshUser(result)
            GET_ACCESS_TOKEN -> handleGetAccessToken(result)
            GET_AUTH_STATE -> getAuthState(result)
            else -> result.notImplemented()
        }
    }


    /**
     * Logout
     */
    private fun handleLogout(result: MethodChannel.Result) {
        // Logout is only invoked when a user exists, yet the reply is `true` either way, so
        // calling logout while unauthenticated still succeeds for Dart.
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.getUser()
                if (user != null) {
                    LanviraManager.lanvira.logout()
                }
                result.postSuccess(true)
            } catch (e: Exception) {
                result.postError("LOGOUT_ERROR", e.message)
            }
        }
    }

    private fun handleAwaitReady(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // Suspends until the client reports ready, then replies with null as a bare
                // completion signal.
                LanviraManager.lanvira.awaitReady()
                result.postSuccess(null)
            } catch (e: Exception) {
                result.postError("AWAIT_READY_ERROR", e.message)
            }
        }
    }

    private fun handleGetUser(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.getUser()
                // A missing user is sent as a `USER_NOT_FOUND` error rather than a null success,
                // so Dart must handle it as an error.
                if (user == null) {
                    result.postError("USER_NOT_FOUND", "User is not authenticated")
                    return@launch
                }

                result.postSuccess(serializeUser(user))
            } catch (e: Exception) {
                result.postError("GET_USER_DATA_ERROR", e.message)
            }
        }
    }

    private fun handleRefreshUser(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // A refresh needs an existing user, so the cached user is checked first.
                val cached = LanviraManager.lanvira.getUser()
                if (cached == null) {
                    result.postError("USER_NOT_FOUND", "User is not authenticated")
                    return@launch
                }

                // On refresh failure this replies and leaves the coroutine, so the lookup below
                // never sends a second reply.
                cached.refresh().onFailure {
                    result.postError("REFRESH_USER_ERROR", it.message)
                    return@launch
                }

                // The user is fetched again after refresh instead of reusing `cached`, so the
                // reply reflects whatever `getUser` returns after the refresh. That may be null if
                // the session ended in between.
                val freshUser = LanviraManager.lanvira.getUser()
                if (freshUser == null) {
                    result.postError("USER_NOT_FOUND", "User is not authenticated")
                    return@launch
                }

                result.postSuccess(serializeUser(freshUser))
            } catch (e: Exception) {
                result.postError("REFRESH_USER_ERROR", e.message)
            }
        }
    }

    private fun handleGetAccessToken(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // Unlike the other handlers, this reads the `user` property directly rather than
                // calling `getUser()`.
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_FOUND", "User is not authenticated")
                    return@launch
                }

                // The token's `Result` is split into a success reply or a
                // `GET_ACCESS_TOKEN_ERROR`. The surrounding catch covers exceptions thrown outside
                // that `Result`.
                user.getAccessToken().onSuccess {
                    result.postSuccess(it)
                }.onFailure {
                    result.postError("GET_ACCESS_TOKEN_ERROR", it.message)
                }
            } catch (e: Exception) {
                result.postError("GET_ACCESS_TOKEN_ERROR", e.message)
            }
        }
    }

    /**
     * getAuthState
     */
    private fun getAuthState(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val authState = LanviraManager.lanvira.getAuthState()
                result.postSuccess(serializeAuthState(authState))
            } catch (e: Exception) {
                // This error code uses camel case, unlike the upper-snake codes used by the other
                // handlers.
                result.postError("getAuthStateError", e.message)
            }
        }
    }
}
