/*
 * Connects two Flutter method-channel calls for MFA to the Lanvira SDK held by LanviraManager.
 * onMethodCall picks a handler by method name. Each handler reads its arguments on the calling
 * thread, then launches a coroutine in the given scope that calls the SDK and replies once through
 * postSuccess, or through postError with code MFA_ERROR and the exception message. The config call
 * installs a listener that serializes the user off the main thread and pushes onMfaRequired back
 * over the same channel.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaListener
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeUser
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles MFA method calls:
 * - mfaSetConfig: register a Dart-side listener and configure the MFA timeout
 * - mfaResumeBlockedActions: unblock previously queued actions, optionally with an error
 */
class MfaCoreHandler(
    private val coroutineScope: CoroutineScope,
    private val methodChannel: MethodChannel
) : MethodHandler(setOf(MFA_SET_CONFIG, MFA_RESUME_BLOCKED_ACTIONS)) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            MFA_SET_CONFIG -> handleSetConfig(call, result)
            MFA_RESUME_BLOCKED_ACTIONS -> handleResumeBlockedActions(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleSetConfig(call: MethodCall, result: MethodChannel.Result) {
        // The timeout arrives as an Int of milliseconds, so 30000 becomes a 30-second Duration; a
        // missing value is rejected at once, before any coroutine starts.
        val timeoutMs: Int? = call.argument<Int>("timeoutMs")
        if (timeoutMs == null) {
            result.error("INVALID_ARGUMENT", "timeoutMs is required", null)
            return
        }

        coroutineScope.launch {
            try {
                // Bridge the SDK's MFA-required callback to the method channel so the
                // Dart-side listener receives the event with the serialized user.
                val listener = object : MfaListener {
                    override fun onMfaRequired(user: LanviraUser) {
                        // Launching in the handler's own scope means no event is delivered once
                        // that scope has been cancelled.
                        coroutineScope.launch {
                            val userMap = serializeUser(user)
                            // Flutter platform channels must be invoked on the main thread, so
                            // only the serialization runs in the scope's dispatcher.
                            withContext(Dispatchers.Main) {
                                methodChannel.invokeMethod("onMfaRequired", userMap)
                            }
                        }
                    }
                }
                LanviraManager.lanvira.mfa.setConfig(
                    MfaConfig(listener, timeoutMs.toDuration(DurationUnit.MILLISECONDS))
                )
                result.postSuccess(null)
            } catch (e: Exception) {
                result.postError("MFA_ERROR", e.message)
            }
        }
    }

    private fun handleResumeBlockedActions(call: MethodCall, result: MethodChannel.Result) {
        // Optional error message: when non-null, resume with an Exception (cancellation);
        // when null, resume without arguments.
        val errorMessage: String? = call.argument<String>("error")

        coroutineScope.launch {
            try {
                if (errorMessage != null) {
                    // The message is wrapped in a plain Exception, so the SDK receives only the
                    // text and no Dart-side stack or type.
                    LanviraManager.lanvira.mfa.resumeBlockedActions(Exception(errorMessage))
                } else {
                    LanviraManager.lanvira.mfa.resumeBlockedActions()
                }
                result.postSuccess(null)
            } catch (e: Exception) {
                result.postError("MFA_ERROR", e.message)
            }
        }
    }

    /**
     * The constants feed both the set passed to MethodHandler and the branches in onMethodCall, so
     * a new method must be added in both places.
     */
    private companion object {
        const val MFA_SET_CONFIG = "mfaSetConfig"
        const val MFA_RESUME_BLOCKED_ACTIONS = "mfaResumeBlockedActions"
    }
}
