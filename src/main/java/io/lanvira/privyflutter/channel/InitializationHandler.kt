/*
 * Handles initializeLanvira by reading the app settings from the call arguments and building a
 * token provider and an optional MFA config. It passes all of these to LanviraManager.initialize
 * and then replies with success. When custom auth is on, the token provider calls back into Dart
 * over the same methodChannel through fetchTokenFromDart and suspends until Dart replies. The MFA
 * listener forwards onMfaRequired to Dart. Both callbacks keep using methodChannel and
 * coroutineScope after the initialize call has already been answered.
 */
package io.lanvira.privyflutter.channel

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaListener
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.serializeUser
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class InitializationHandler(
    private val context: Context,
    val methodChannel: MethodChannel,
    private val coroutineScope: CoroutineScope
) : MethodHandler(setOf(INITIALIZE_LANVIRA)) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            INITIALIZE_LANVIRA -> {
                // appId, appClientId and shouldInitializeCustomAuth have no defaults. If any of
                // them is absent, !! throws a NullPointerException before initialize is reached
                // and before any reply is sent.
                val appId = call.argument<String>("appId")!!
                val appClientId = call.argument<String>("appClientId")!!
                val logLevel = call.argument<String>("logLevel") ?: "NONE"
                val shouldInitializeCustomAuth = call.argument<Boolean>("shouldInitializeCustomAuth")!!

                // Opt-in MFA; defaults to false when not passed.
                val shouldInitializeMfa = call.argument<Boolean>("shouldInitializeMfa") ?: false
                // This value stays null when Dart omits it. The MFA timeout then falls back to
                // 300_000 ms, which is five minutes.
                val mfaTimeoutMs = call.argument<Int>("mfaTimeoutMs")

                // Without custom auth enabled, the token provider always returns null.
                val tokenProvider: suspend () -> String? = if (shouldInitializeCustomAuth) {
                    { fetchTokenFromDart() }
                } else {
                    { null }
                }

                // When MFA is not requested, null is passed to initialize and no listener is
                // registered.
                val mfaConfig = if (shouldInitializeMfa) {
                    MfaConfig(
                        object : MfaListener {
                            override fun onMfaRequired(user: LanviraUser) {
                                // The user is serialized on coroutineScope's dispatcher. Only
                                // invokeMethod is moved to Dispatchers.Main, because Flutter
                                // platform channel calls must be made on the main thread.
                                coroutineScope.launch {
                                    val serializedUser = serializeUser(user)
                                    withContext(Dispatchers.Main) {
                                        methodChannel.invokeMethod("onMfaRequired", serializedUser)
                                    }
                                }
                            }
                        },
                        (mfaTimeoutMs ?: 300_000).toDuration(DurationUnit.MILLISECONDS),
                    )
                } else null

                LanviraManager.initialize(
                    context,
                    appId,
                    appClientId,
                    logLevel,
                    shouldInitializeCustomAuth,
                    tokenProvider,
                    mfaConfig
                )
                // The reply is sent as soon as initialize returns and does not wait for either
                // callback to be used.
                result.success("Lanvira initialized successfully")
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Fetches a fresh custom auth token from the Flutter (Dart) layer by invoking the
     * `getCustomAuthToken` method on the method channel.
     *
     * Returns null if Dart does not implement the handler (`notImplemented`) or replies with an error.
     */
    private suspend fun fetchTokenFromDart(): String? = withContext(Dispatchers.Main) {
        // Each of the three Result callbacks resumes the continuation, so the suspended caller is
        // released whichever way Dart answers. withContext(Dispatchers.Main) is there because
        // invokeMethod has to be called on the main thread.
        suspendCancellableCoroutine { continuation ->
            methodChannel.invokeMethod("getCustomAuthToken", null, object : MethodChannel.Result {
                override fun success(res: Any?) {
                    // A reply that is not a String, such as a number or a map, is turned into null
                    // by as?.
                    continuation.resume(res as? String)
                }
                override fun notImplemented() {
                    continuation.resume(null)
                }
                override fun error(code: String, msg: String?, details: Any?) {
                    continuation.resume(null)
                }
            })
        }
    }

    private companion object {
        const val INITIALIZE_LANVIRA = "initializeLanvira"
    }
}
