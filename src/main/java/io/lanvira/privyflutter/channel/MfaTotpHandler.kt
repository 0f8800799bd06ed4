/*
 * Bridges four TOTP multi-factor method-channel calls from Flutter to the signed-in user's MFA
 * API, reached through LanviraManager.lanvira.user. onMethodCall picks a handler by method name.
 * Each handler does its work in a coroutine launched in the injected scope, and answers
 * USER_NOT_AUTHENTICATED when no user is present at that moment. Library results are folded into a
 * posted success payload or a posted error, whose code comes from mfaErrorCode or falls back to
 * MFA_TOTP_ERROR. Thrown exceptions take the same error path.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.mfaErrorCode
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles MFA TOTP-related method calls
 */
class MfaTotpHandler(private val coroutineScope: CoroutineScope) :
    MethodHandler(setOf(MFA_TOTP_GENERATE_SECRET,
                        MFA_TOTP_ENROLL,
                        MFA_TOTP_VERIFY,
                        MFA_TOTP_UNENROLL)) {

    /**
     * These names serve twice: as the set handed to MethodHandler and as the when branches below,
     * so a renamed or added method must change in both places.
     */
    private companion object {
        private const val MFA_TOTP_GENERATE_SECRET = "mfaTotpGenerateSecret"
        private const val MFA_TOTP_ENROLL = "mfaTotpEnroll"
        private const val MFA_TOTP_VERIFY = "mfaTotpVerify"
        private const val MFA_TOTP_UNENROLL = "mfaTotpUnenroll"
    }

    /**
     * Any name not matched here, including one that MethodHandler accepted, gets notImplemented so
     * the call is still answered.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            MFA_TOTP_GENERATE_SECRET -> handleGenerateSecret(result)
            MFA_TOTP_ENROLL -> handleEnroll(call, result)
            MFA_TOTP_VERIFY -> handleVerify(call, result)
            MFA_TOTP_UNENROLL -> handleUnenroll(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Takes no arguments and replies with a map holding the keys "secret" and "authUrl", copied
     * from the generated secret.
     */
    private fun handleGenerateSecret(result: MethodChannel.Result) {
        coroutineScope.launch {
                try {
                    val user = LanviraManager.lanvira.user

                    // The user is read inside the coroutine, so the check reflects the sign-in
                    // state when the work runs, not when the call arrived.
                    if (user == null) {
                        result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                        return@launch
                    }

                    val enroll = user.mfa.totp.enroll
                    val secretResult = enroll.generateSecret()

                    secretResult.fold(
                        onSuccess = { secret ->
                            val responseMap = mapOf(
                                "secret" to secret.secret,
                                "authUrl" to secret.authUrl
                            )
                            result.postSuccess(responseMap)
                        },
                        onFailure = { error ->
                            result.postError(mfaErrorCode(error) ?: "MFA_TOTP_ERROR", error.message, null)
                        }
                    )
                } catch (e: Exception) {
                     // Catches failures thrown rather than returned, such as from reading the user
                     // or calling generateSecret, and reports them with the same code mapping as a
                     // failed Result.
                     result.postError(mfaErrorCode(e) ?: "MFA_TOTP_ERROR", e.message, null)
                }
        }
    }

    private fun handleEnroll(call: MethodCall, result: MethodChannel.Result) {
        // Missing and empty codes are both rejected. This check runs before any coroutine starts,
        // which is why it answers with result.error directly and not postError.
        val code = call.argument<String>("code")
        if (code.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Code is required", null)
            return
        }

        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user

                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }

                val enroll = user.mfa.totp.enroll
                // On success the updated user is serialized with serializeUser and posted back. On
                // failure, mfaErrorCode picks the error code, or MFA_TOTP_ERROR when it gives
                // null.
                val enrollment = enroll.submit(code)
                enrollment.fold(
                    onSuccess = { enrolledUser ->
                        result.postSuccess(serializeUser(enrolledUser))
                    },
                    onFailure = { error ->
                        result.postError(mfaErrorCode(error) ?: "MFA_TOTP_ERROR", error.message, null)
                    }
                )

            } catch (e: Exception) {
                 result.postError(mfaErrorCode(e) ?: "MFA_TOTP_ERROR", e.message, null)
            }
        }
    }

    private fun handleVerify(call: MethodCall, result: MethodChannel.Result) {
        val code = call.argument<String>("code")
        if (code.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Code is required", null)
            return
        }

        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user

                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }

                // Submit the TOTP code for verification
                val verify = user.mfa.totp.verify
                // Only the outcome matters here: a successful verification always posts true, and
                // the value inside the success is ignored.
                val verification = verify.submit(code)
                verification.fold(
                    onSuccess = {
                        result.postSuccess(true)
                    },
                    onFailure = { error ->
                        result.postError(mfaErrorCode(error) ?: "MFA_TOTP_ERROR", error.message, null)
                    }
                )

            } catch (e: Exception) {
                 result.postError(mfaErrorCode(e) ?: "MFA_TOTP_ERROR", e.message, null)
            }
        }
    }

    private fun handleUnenroll(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user

                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }

                // Unenrolling needs no code argument. It replies with the serialized user from the
                // success, or with a mapped error.
                val unenroll = user.mfa.totp.unenroll()
                unenroll.fold(
                    onSuccess = { updatedUser ->
                        result.postSuccess(serializeUser(updatedUser))
                    },
                    onFailure = { error ->
                        result.postError(mfaErrorCode(error) ?: "MFA_TOTP_ERROR", error.message, null)
                    }
                )

            } catch (e: Exception) {
                 result.postError(mfaErrorCode(e) ?: "MFA_TOTP_ERROR", e.message, null)
            }
        }
    }
}
