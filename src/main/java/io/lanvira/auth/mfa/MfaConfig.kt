package io.lanvira.auth.mfa

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Configuration for Multi-Factor Authentication (MFA).
 */
data class MfaConfig(
    val listener: MfaListener,
    val timeout: Duration = 5.toDuration(DurationUnit.MINUTES),
)
