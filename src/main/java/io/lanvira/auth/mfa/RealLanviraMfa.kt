/*
 * Forwards MFA configuration and the resuming of blocked actions to an MfaManager.
 */
package io.lanvira.auth.mfa

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLanviraMfa(
    private val lazyMfaManager: Lazy<MfaManager>,
) : LanviraMfa {
    override fun setConfig(config: MfaConfig) {
        // Reading value creates the manager on first use, and later calls reuse it.
        lazyMfaManager.value.setConfig(config)
    }

    override fun resumeBlockedActions(mfaError: Throwable?) {
        lazyMfaManager.value.resumeBlockedActions(mfaError)
    }
}
