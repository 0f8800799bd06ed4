package io.lanvira.sdk

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.logging.LanviraLogLevel

/**
 * A null customAuthConfig means no token provider is set during initialization.
 */
data class LanviraConfig(
    val appId: String,
    val appClientId: String,
    val logLevel: LanviraLogLevel,
    val customAuthConfig: LoginWithCustomAuthConfig? = null,
    val mfaConfig: MfaConfig? = null,
    val disableAutomaticMigration: Boolean = false
)
