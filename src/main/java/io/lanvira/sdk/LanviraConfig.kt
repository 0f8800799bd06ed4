package io.lanvira.sdk

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.logging.LanviraLogLevel

/**
 * A null loginWithCustomAuthConfig means no token provider is set during initialization.
 */
data class LanviraConfig(
    val appId: String,
    val appClientId: String,
    val logLevel: LanviraLogLevel,
    val loginWithCustomAuthConfig: LoginWithCustomAuthConfig? = null,
    val mfaConfig: MfaConfig? = null,
    val disableAutomaticMigration: Boolean = false
)
