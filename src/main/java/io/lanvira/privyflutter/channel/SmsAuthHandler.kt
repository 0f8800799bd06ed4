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

/**
 * Handles SMS authentication method calls from Flutter.
 */
class SmsAuthHandler(
    private val coroutineScope: CoroutineScope,
) : MethodHandler(setOf(
    SMS_SEND_CODE,
    SMS_LOGIN_WITH_CODE,
    SMS_LINK_WITH_CODE,
    SMS_UPDATE_WITH_CODE,
    SMS_UNLINK
)) {

    /**
     * These names serve both as the set handed to the MethodHandler constructor and as the cases
     * matched in onMethodCall. A name added to only one of them would either be listed to
     * MethodHandler but fall through to notImplemented here, or be matched here while missing from
     * that set.
     */
    companion object {
        private const val SMS_SEND_CODE = "smsSendCode"
        private const val SMS_LOGIN_WITH_CODE = "smsLoginWithCode"
        private const val SMS_LINK_WITH_CODE = "smsLinkWithCode"
        private const val SMS_UPDATE_WITH_CODE = "smsUpdateWithCode"
        private const val SMS_UNLINK = "smsUnlink"
    }

    /**
     * Handles SMS authentication method calls.
     * Supported methods: smsSendCode, smsLoginWithCode, smsLinkWithCode, smsUpdateWithCode, smsUnlink
     *
     * @param call The method call from Flutter
     * @param result The result callback to send response back to Flutter
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch checks its arguments in order and replies synchronously with result.error at
        // the first one that fails, returning before any coroutine starts. Only calls that pass
        // every check get their reply later from a launched coroutine. Unknown names get
        // notImplemented.
        when (call.method) {
            SMS_SEND_CODE -> {
                val phoneNumber = call.argument<String>("phoneNumber")
                if (phoneNumber.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Phone number is required", null)
                    return
                }

                // A number that is present but not "+" followed by 10 to 15 digits is rejected
                // with a different code, INVALID_PHONE_FORMAT. For example, "1234567890" has no
                // plus sign and fails here.
                val formattedPhone = formatPhoneNumber(phoneNumber)
                if (formattedPhone == null) {
                    result.error("INVALID_PHONE_FORMAT", "Phone number must be in E.164 format", null)
                    return
                }

                handleSendOtp(formattedPhone, result)
            }
            SMS_LOGIN_WITH_CODE -> {
                val phoneNumber = call.argument<String>("phoneNumber")
                val code = call.argument<String>("code")

                // Only the code is required in this branch. phoneNumber may be null or empty and
                // is passed through unchanged, without the format check.
                if (code.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "OTP code is required", null)
                    return
                }

                handleLoginWithCode(phoneNumber, code, result)
            }
            SMS_LINK_WITH_CODE -> {
                val phoneNumber = call.argument<String>("phoneNumber")
                val code = call.argument<String>("code")

                // This branch checks that both arguments are present but does not run
                // formatPhoneNumber. A number without a leading "+" still reaches linkWithCode.
                if (phoneNumber.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Phone number is required", null)
                    return
                }

                if (code.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "OTP code is required", null)
                    return
                }

                handleLinkWithCode(phoneNumber, code, result)
            }
            SMS_UPDATE_WITH_CODE -> {
                val phoneNumber = call.argument<String>("phoneNumber")
                val code = call.argument<String>("code")

                if (phoneNumber.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Phone number is required", null)
                    return
                }

                if (code.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "OTP code is required", null)
                    return
                }

                // The format check runs only after both presence checks. For example, an empty
                // code combined with a badly formatted number gets INVALID_ARGUMENT with "OTP code
                // is required", not INVALID_PHONE_FORMAT.
                val formattedPhone = formatPhoneNumber(phoneNumber)
                if (formattedPhone == null) {
                    result.error("INVALID_PHONE_FORMAT", "Phone number must be in E.164 format", null)
                    return
                }

                handleUpdateWithCode(formattedPhone, code, result)
            }
            SMS_UNLINK -> {
                val phoneNumber = call.argument<String>("phoneNumber")
                // Unlink checks only that a number is present, not its format.
                if (phoneNumber.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Phone number is required", null)
                    return
                }

                handleUnlink(phoneNumber, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleSendOtp(phoneNumber: String, result: MethodChannel.Result) {
        // launch returns at once, so onMethodCall finishes before the reply is sent. The reply is
        // sent from inside this coroutine.
        coroutineScope.launch {
            try {
                // The SDK call can fail in two ways: by returning a failed result, which goes to
                // onFailure, or by throwing, which goes to the catch block. Both paths report
                // SEND_OTP_ERROR. On success the reply is the value true; the result's value is
                // not used.
                val smsResult = LanviraManager.lanvira.sms.sendCode(phoneNumber)
                smsResult.fold(
                    onSuccess = {
                        result.postSuccess(true)
                    },
                    onFailure = { error ->
                        result.postError("SEND_OTP_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                // Only this handler passes the caught exception as the error details. The other
                // handlers pass null in their catch blocks.
                result.postError("SEND_OTP_ERROR", e.message, e)
            }
        }
    }

    private fun handleLoginWithCode(phoneNumber: String?, code: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // The arguments go in the order code, then phoneNumber, and phoneNumber may be
                // null here. On success the returned user is turned into a map by serializeUser,
                // and that map is the reply.
                val loginResult = LanviraManager.lanvira.sms.loginWithCode(code, phoneNumber)
                loginResult.fold(
                    onSuccess = { user ->
                        val userMap = serializeUser(user)
                        result.postSuccess(userMap)
                    },
                    onFailure = { error ->
                        result.postError("LOGIN_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("LOGIN_ERROR", e.message, null)
            }
        }
    }

    private fun handleLinkWithCode(phoneNumber: String, code: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // The number reaches this call as it was received, since no format check ran. A
                // successful link replies with the serialized user.
                val linkResult = LanviraManager.lanvira.sms.linkWithCode(code, phoneNumber)
                linkResult.fold(
                    onSuccess = { user ->
                        val userMap = serializeUser(user)
                        result.postSuccess(userMap)
                    },
                    onFailure = { error ->
                        result.postError("SMS_LINK_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("SMS_LINK_ERROR", e.message, null)
            }
        }
    }

    private fun handleUpdateWithCode(phoneNumber: String, code: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // The number was already confirmed to match the E.164 pattern. Success replies
                // with true rather than with a user map.
                val updateResult = LanviraManager.lanvira.sms.updateWithCode(code, phoneNumber)
                updateResult.fold(
                    onSuccess = {
                        result.postSuccess(true)
                    },
                    onFailure = { error ->
                        result.postError("SMS_UPDATE_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("SMS_UPDATE_ERROR", e.message, null)
            }
        }
    }

    private fun handleUnlink(phoneNumber: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // A successful unlink replies with the serialized user, unlike update, which
                // replies with true.
                val unlinkResult = LanviraManager.lanvira.sms.unlink(phoneNumber)
                unlinkResult.fold(
                    onSuccess = { user ->
                        val userMap = serializeUser(user)
                        result.postSuccess(userMap)
                    },
                    onFailure = { error ->
                        result.postError("UNLINK_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("UNLINK_ERROR", e.message, null)
            }
        }
    }

    /**
     * Returns the phone number as-is if it is "+" followed by 10 to 15 digits, null otherwise.
     */
    private fun formatPhoneNumber(phoneNumber: String): String? {
        // The number is neither trimmed nor changed, only accepted or rejected. For example,
        // "+1234567890" has ten digits and passes, "+123456789" has nine and returns null, and "+1
        // 234567890" fails because of the space.
        return if (phoneNumber.matches(Regex("^\\+\\d{10,15}$"))) phoneNumber else null
    }
}
