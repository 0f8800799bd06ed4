package io.lanvira.auth.mfa

/**
 * Manager interface that handles MFA (Multi-Factor Authentication) state and continuation logic
 * for blocked Lanvira operations.
 */
internal interface MfaManager {
    fun setConfig(config: MfaConfig)

    /**
     * isPromptForMfaError decides which results need MFA, and mapMfaError turns errors into T.
     */
    suspend fun <T> withMfaHandling(
        operation: suspend (String?) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T

    fun resumeBlockedActions(mfaError: Throwable?)
}
