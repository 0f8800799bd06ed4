/*
 * Bridges three Flutter method-channel calls for passkey multi-factor authentication to the
 * current user object held by LanviraManager. onMethodCall routes each method name to a handler.
 * That handler checks its arguments on the calling thread and replies at once with an error if
 * they are invalid, then launches a coroutine in the injected scope. Inside the coroutine it reads
 * the current user, runs the SDK operation and maps the Result to postSuccess or postError. Error
 * codes come from mfaErrorCode, falling back to MFA_PASSKEY_ERROR.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.mfaErrorCode
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The three method names given to MethodHandler are the companion constants that onMethodCall
 * dispatches on.
 */
class MfaPasskeyHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(
    setOf(MFA_PASSKEY_ENROLL, MFA_PASSKEY_VERIFY, MFA_PASSKEY_UNENROLL)
) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            MFA_PASSKEY_ENROLL -> handleEnroll(call, result)
            MFA_PASSKEY_VERIFY -> handleVerify(call, result)
            MFA_PASSKEY_UNENROLL -> handleUnenroll(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleEnroll(call: MethodCall, result: MethodChannel.Result) {
        val credentialIds = call.argument<List<String>>("credentialIds")
        // A missing key and an empty list are both rejected before any coroutine starts, so this
        // reply goes out directly through result.error instead of postError.
        if (credentialIds.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "credentialIds is required", null)
            return
        }

        coroutineScope.launch {
            try {
                // The user is read when the coroutine runs, not when the call arrived, so a
                // sign-out in between leads to USER_NOT_AUTHENTICATED.
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                // On success the reply is the serialized user returned by enrollment, not the user
                // read above.
                user.mfa.passkeys.enroll.submit(credentialIds).fold(
                    onSuccess = { enrolledUser -> result.postSuccess(serializeUser(enrolledUser)) },
                    onFailure = { error -> result.postError(mfaErrorCode(error) ?: "MFA_PASSKEY_ERROR", error.message) }
                )
            } catch (e: Exception) {
                // Catches exceptions thrown outside the Result, for example by reading the user or
                // by submit itself, and maps them the same way as the onFailure branch.
                result.postError(mfaErrorCode(e) ?: "MFA_PASSKEY_ERROR", e.message)
            }
        }
    }

    private fun handleVerify(call: MethodCall, result: MethodChannel.Result) {
        val relyingParty = call.argument<String>("relyingParty")
        // Both null and "" are rejected here.
        if (relyingParty.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "relyingParty is required", null)
            return
        }

        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                // Success replies with true only, without a user payload.
                user.mfa.passkeys.verify.submit(relyingParty).fold(
                    onSuccess = { result.postSuccess(true) },
                    onFailure = { error -> result.postError(mfaErrorCode(error) ?: "MFA_PASSKEY_ERROR", error.message) }
                )
            } catch (e: Exception) {
                result.postError(mfaErrorCode(e) ?: "MFA_PASSKEY_ERROR", e.message)
            }
        }
    }

    private fun handleUnenroll(call: MethodCall, result: MethodChannel.Result) {
        // The argument is optional: absent or null becomes true, so unenroll receives false only
        // when the caller passes false.
        val removeForLogin = call.argument<Boolean>("removeForLogin") ?: true

        // Unlike the other two handlers, this one has no argument check that can reject the call,
        // so it always launches.
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                user.mfa.passkeys.unenroll(removeForLogin).fold(
                    onSuccess = { unenrolledUser -> result.postSuccess(serializeUser(unenrolledUser)) },
                    onFailure = { error -> result.postError(mfaErrorCode(error) ?: "MFA_PASSKEY_ERROR", error.message) }
                )
            } catch (e: Exception) {
                result.postError(mfaErrorCode(e) ?: "MFA_PASSKEY_ERROR", e.message)
            }
        }
    }

    companion object {
        private const val MFA_PASSKEY_ENROLL = "mfaPasskeyEnroll"
        private const val MFA_PASSKEY_VERIFY = "mfaPasskeyVerify"
        private const val MFA_PASSKEY_UNENROLL = "mfaPasskeyUnenroll"
    }
}
