/*
 * Bridges SMS multi-factor calls from a Flutter method channel to the current user's SMS MFA API,
 * with one private handler per method name. Each handler checks its required string arguments
 * first and replies INVALID_ARGUMENT right away, without launching a coroutine. Otherwise it
 * launches on the given scope and reads the user from LanviraManager at that moment. It then calls
 * the enroll, verify or unenroll operation and answers with true or a serialized user. Returned
 * failures and thrown exceptions are both mapped through mfaErrorCode, falling back to
 * "MFA_SMS_ERROR".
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
 * Handles the SMS multi-factor authentication method channel.
 *
 * Covers enrollment (`sendCode` → `submit`), verification
 * (`sendCode` → `submit`), and `unenroll`.
 *
 * @param coroutineScope Coroutine scope used to launch the MFA calls.
 */
internal class MfaSmsHandler(
    private val coroutineScope: CoroutineScope,
) : MethodHandler(
    setOf(
        "mfaSmsSendCodeEnroll",
        "mfaSmsEnroll",
        "mfaSmsSendCodeVerify",
        "mfaSmsVerify",
        "mfaSmsUnenroll",
    )
) {

    /**
     * Each of the five names passed to the superclass set has a matching branch here, and any
     * other method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            MFA_SMS_SEND_CODE_ENROLL -> handleSendCodeEnroll(call, result)
            MFA_SMS_SEND_CODE_VERIFY -> handleSendCodeVerify(result)
            MFA_SMS_ENROLL -> handleEnroll(call, result)
            MFA_SMS_VERIFY -> handleVerify(call, result)
            MFA_SMS_UNENROLL -> handleUnenroll(result)
            else -> result.notImplemented()
        }
    }

    /**
     * An empty string is rejected the same as a missing one, so "" never reaches sendCode.
     */
    private fun handleSendCodeEnroll(call: MethodCall, result: MethodChannel.Result) {
        val phoneNumber = call.argument<String>("phoneNumber")
        if (phoneNumber.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Phone number is required", null)
            return
        }
        coroutineScope.launch {
            try {
                // The user is looked up inside the coroutine rather than at dispatch, so a
                // sign-out between the call and its launch yields USER_NOT_AUTHENTICATED.
                // return@launch ends only this coroutine, leaving exactly one reply.
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }
                val sendResult = user.mfa.sms.enroll.sendCode(phoneNumber)
                // A sent code is reported as plain true with no payload. On failure the code comes
                // from mfaErrorCode when it recognises the error, and the message is passed
                // through even if it is null.
                sendResult.onSuccess { result.postSuccess(true) }
                    .onFailure { error ->
                        result.postError(mfaErrorCode(error) ?: "MFA_SMS_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                // Covers exceptions thrown rather than returned as a failure, so the Dart side
                // sees the same error shape either way.
                result.postError(mfaErrorCode(e) ?: "MFA_SMS_ERROR", e.message, null)
            }
        }
    }

    /**
     * Enrollment needs the phone number a second time, and submit takes the code first and then
     * the number. If either is null or empty, a single INVALID_ARGUMENT reply is sent.
     */
    private fun handleEnroll(call: MethodCall, result: MethodChannel.Result) {
        val code = call.argument<String>("code")
        val phoneNumber = call.argument<String>("phoneNumber")
        if (code.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "Code and phone number are required", null)
            return
        }
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }
                val enrollResult = user.mfa.sms.enroll.submit(code, phoneNumber)
                // Unlike the send-code calls, a successful enrollment replies with the updated
                // user serialized by serializeUser.
                enrollResult.onSuccess { enrolledUser ->
                    result.postSuccess(serializeUser(enrolledUser))
                }.onFailure { error ->
                    result.postError(mfaErrorCode(error) ?: "MFA_SMS_ERROR", error.message, null)
                }
            } catch (e: Exception) {
                result.postError(mfaErrorCode(e) ?: "MFA_SMS_ERROR", e.message, null)
            }
        }
    }

    /**
     * Needs no arguments, because sendCode here is called without a phone number, so no
     * INVALID_ARGUMENT check happens before the launch.
     */
    private fun handleSendCodeVerify(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }
                val sendResult = user.mfa.sms.verify.sendCode()
                sendResult.onSuccess { result.postSuccess(true) }
                    .onFailure { error ->
                        result.postError(mfaErrorCode(error) ?: "MFA_SMS_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                result.postError(mfaErrorCode(e) ?: "MFA_SMS_ERROR", e.message, null)
            }
        }
    }

    /**
     * Only the code is required; a successful verification replies true rather than a user.
     */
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
                val verifyResult = user.mfa.sms.verify.submit(code)
                verifyResult.onSuccess { result.postSuccess(true) }
                    .onFailure { error ->
                        result.postError(mfaErrorCode(error) ?: "MFA_SMS_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                result.postError(mfaErrorCode(e) ?: "MFA_SMS_ERROR", e.message, null)
            }
        }
    }

    /**
     * Takes no arguments and, like enrollment, replies with the serialized user on success.
     */
    private fun handleUnenroll(result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val user = LanviraManager.lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.", null)
                    return@launch
                }
                val unenrollResult = user.mfa.sms.unenroll()
                unenrollResult.onSuccess { unenrolledUser ->
                    result.postSuccess(serializeUser(unenrolledUser))
                }.onFailure { error ->
                    result.postError(mfaErrorCode(error) ?: "MFA_SMS_ERROR", error.message, null)
                }
            } catch (e: Exception) {
                result.postError(mfaErrorCode(e) ?: "MFA_SMS_ERROR", e.message, null)
            }
        }
    }

    /**
     * onMethodCall matches only these values, so a name listed in the constructor set that differs
     * from its constant here falls through to notImplemented.
     */
    private companion object {
        private const val MFA_SMS_ENROLL = "mfaSmsEnroll"
        private const val MFA_SMS_SEND_CODE_ENROLL = "mfaSmsSendCodeEnroll"
        private const val MFA_SMS_SEND_CODE_VERIFY = "mfaSmsSendCodeVerify"
        private const val MFA_SMS_UNENROLL = "mfaSmsUnenroll"
        private const val MFA_SMS_VERIFY = "mfaSmsVerify"
    }
}
