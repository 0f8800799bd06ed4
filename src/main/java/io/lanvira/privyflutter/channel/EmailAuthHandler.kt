/*
 * Routes email one-time-code calls arriving from Flutter to the email module of
 * LanviraManager.lanvira, covering sending a code, login, linking, updating and unlinking.
 * onMethodCall checks the arguments synchronously and rejects bad input at once with result.error,
 * then hands off to a private handler that launches a coroutine in the injected scope. Each
 * handler awaits the email call and answers through postSuccess or postError, so Dart gets its
 * reply after onMethodCall has already returned. Each operation reports a failed result and a
 * thrown exception under the same error code.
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

/**
 * Handler for email authentication method calls.
 */
class EmailAuthHandler(private val coroutineScope: CoroutineScope) : MethodHandler(
    methods = setOf(EMAIL_SEND_CODE, EMAIL_LOGIN_WITH_CODE, EMAIL_LINK_WITH_CODE, EMAIL_UPDATE_WITH_CODE, EMAIL_UNLINK)
) {

    /**
     * Method names the Dart side must send; the same five are passed to MethodHandler as its
     * methods set.
     */
    private companion object {
        private const val EMAIL_SEND_CODE = "emailSendCode"
        private const val EMAIL_LOGIN_WITH_CODE = "emailLoginWithCode"
        private const val EMAIL_LINK_WITH_CODE = "emailLinkWithCode"
        private const val EMAIL_UPDATE_WITH_CODE = "emailUpdateWithCode"
        private const val EMAIL_UNLINK = "emailUnlink"

        /**
         * Error code for link failures; only handleLinkWithCode uses it, while the other handlers
         * write their codes inline.
         */
        private const val LINK_ERROR = "LINK_ERROR"
    }

    /**
     * Dispatches on call.method. Null and empty arguments are rejected alike, before any coroutine
     * starts, so every handler parameter typed String is non-empty.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            EMAIL_SEND_CODE -> {
                val email = call.argument<String>("email")
                // isNullOrEmpty also smart-casts email to String, which handleSendOtp requires.
                if (email.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Email is required", null)
                    return
                }
                handleSendOtp(email, result)
            }

            EMAIL_LOGIN_WITH_CODE -> {
                val email = call.argument<String>("email") // email not required for login
                val code = call.argument<String>("code")
                if (code.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "OTP code is required", null)
                    return
                }
                // email may be null or empty here and is forwarded unchanged to loginWithCode.
                handleLoginWithCode(email, code, result)
            }

            EMAIL_LINK_WITH_CODE -> {
                val email = call.argument<String>("email") // email not required for link
                val code = call.argument<String>("code")
                if (code.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "OTP code is required", null)
                    return
                }
                // As with login, a null or empty email is forwarded unchanged to linkWithCode.
                handleLinkWithCode(email, code, result)
            }

            EMAIL_UPDATE_WITH_CODE -> {
                val email = call.argument<String>("email")
                val code = call.argument<String>("code")
                // Code is checked before email, so a call missing both gets "OTP code is
                // required".
                if (code.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "OTP code is required", null)
                    return
                }

                if (email.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Email is required", null)
                    return
                }

                handleUpdateWithCode(email, code, result)
            }

            EMAIL_UNLINK -> {
                val email = call.argument<String>("email")
                if (email.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Email is required", null)
                    return
                }

                handleUnlink(email, result)
            }

            else -> {
                // Any method name outside the five ends here.
                result.notImplemented()
            }
        }
    }

    /**
     * Handles sending an OTP to the specified email.
     */
    private fun handleSendOtp(email: String, result: MethodChannel.Result) {
        // launch returns immediately; the reply is posted from inside the coroutine once sendCode
        // completes.
        coroutineScope.launch {
            try {
                // Read inside the try, so an exception from LanviraManager.lanvira is reported as
                // SEND_OTP_ERROR instead of escaping the coroutine.
                val loginWithEmail = LanviraManager.lanvira.email
                loginWithEmail.sendCode(email)
                    .onSuccess {
                        // Sending a code yields no user, so Dart receives true on success.
                        result.postSuccess(true)
                    }
                    .onFailure { error ->
                        result.postError("SEND_OTP_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                // Catches exceptions thrown by sendCode or its callbacks rather than returned as a
                // failure, and reports them under the same code.
                result.postError("SEND_OTP_ERROR", e.message, null)
            }
        }
    }

    /**
     * Handles login using a previously sent OTP.
     */
    private fun handleLoginWithCode(email: String?, code: String, result: MethodChannel.Result) {
        // On success the user is serialized with serializeUser; otherwise Dart receives
        // LOGIN_ERROR with the error message.
        coroutineScope.launch {
            try {
                val loginWithEmail = LanviraManager.lanvira.email
                // Argument order is the code first, then the optional email.
                loginWithEmail.loginWithCode(code, email)
                    .onSuccess { user ->
                        result.postSuccess(serializeUser(user))
                    }
                    .onFailure { error ->
                        result.postError("LOGIN_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                result.postError("LOGIN_ERROR", e.message, null)
            }
        }
    }

    /**
     * Handles link using a previously sent OTP.
     */
    private fun handleLinkWithCode(email: String?, code: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val loginWithEmail = LanviraManager.lanvira.email
                // Same shape as login, but every failure carries LINK_ERROR; the user returned
                // after linking is serialized for Dart.
                loginWithEmail.linkWithCode(code, email)
                    .onSuccess { user ->
                        result.postSuccess(serializeUser(user))
                    }
                    .onFailure { error ->
                        result.postError(LINK_ERROR, error.message, null)
                    }
            } catch (e: Exception) {
                result.postError(LINK_ERROR, e.message, null)
            }
        }
    }

    /**
     * Handles updating the current email with a previously sent OTP.
     */
    private fun handleUpdateWithCode(email: String, code: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val loginWithEmail = LanviraManager.lanvira.email
                // The new address is passed after the code; like sendCode, a successful update
                // replies true instead of a user.
                loginWithEmail.updateWithCode(code, email)
                    .onSuccess {
                        result.postSuccess(true)
                    }
                    .onFailure { error ->
                        result.postError("EMAIL_UPDATE_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                // Thrown exceptions and failed results both surface as EMAIL_UPDATE_ERROR, so Dart
                // cannot tell them apart by code.
                result.postError("EMAIL_UPDATE_ERROR", e.message, null)
            }
        }
    }

    /**
     * Handles unlinking an email from the authenticated user.
     */
    private fun handleUnlink(email: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val loginWithEmail = LanviraManager.lanvira.email
                // Unlike update, unlink replies with the serialized user returned by the call.
                loginWithEmail.unlink(email)
                    .onSuccess { user ->
                        result.postSuccess(serializeUser(user))
                    }
                    .onFailure { error ->
                        result.postError("UNLINK_ERROR", error.message, null)
                    }
            } catch (e: Exception) {
                // Both failure paths use UNLINK_ERROR, with the exception message as the error
                // message.
                result.postError("UNLINK_ERROR", e.message, null)
            }
        }
    }
}
