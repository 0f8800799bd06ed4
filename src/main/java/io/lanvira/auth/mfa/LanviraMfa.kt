package io.lanvira.auth.mfa

/**
 * Root MFA Manager: configures MFA handling and resumes blocked MFA-protected actions.
 */
interface LanviraMfa {
    /**
     * Sets the MFA configuration, including the listener that is notified when MFA is required.
     * @param config The MFA configuration to use.
     */
    fun setConfig(config: MfaConfig)

    /**
     * Resumes or cancels blocked MFA-protected actions.
     *
     * @param mfaError When provided, the SDK clears any in-memory MFA continuation state and fails the
     * blocked operation(s) with the supplied error. When `null`, the SDK invokes the
     * registered continuation callbacks (see [setConfig]) so the
     * originating APIs can retry after MFA verification.
     */
    fun resumeBlockedActions(mfaError: Throwable? = null)
}
