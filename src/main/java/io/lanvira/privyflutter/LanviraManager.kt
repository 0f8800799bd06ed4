/*
 * Holds one process-wide Lanvira instance. initialize builds it once from the app IDs, a log level
 * name, and optional custom-auth and MFA settings; callers then reach it through lanvira, which
 * must not be read before initialize succeeds.
 */
package io.lanvira.privyflutter

import android.content.Context
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.LoginWithCustomAuthConfig
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig

object LanviraManager {
    var isInitialized = false
    lateinit var lanvira: Lanvira

    fun initialize(
        context: Context,
        appId: String,
        appClientId: String,
        logLevel: String,
        shouldInitializeCustomAuth: Boolean,
        tokenProvider: suspend () -> String? = { null },
        mfaConfig: MfaConfig? = null,
    ) {
        // Repeat calls return here, so arguments passed after the first success are ignored.
        if (isInitialized) return
        lanvira =
            Lanvira.init(
                context.applicationContext,
                LanviraConfig(
                    appId = appId,
                    appClientId = appClientId,
                    logLevel = LanviraLogLevel.valueOf(logLevel),
                    loginWithCustomAuthConfig = if (shouldInitializeCustomAuth) LoginWithCustomAuthConfig(tokenProvider) else null,
                    mfaConfig = mfaConfig,
                ),
            )
        // Set only after init returns, so if init throws the flag stays false and a later call can
        // retry.
        isInitialized = true
    }
}
