package io.lanvira.auth.mfa

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import me.tatarka.inject.annotations.Inject

/**
 * Runs MFA-protected operations with the stored MFA token. An operation the service blocks for MFA
 * is held until [resumeBlockedActions] is called or the configured timeout passes; the listener is
 * asked once per round of blocked operations.
 */
@KmpAppScope
@Inject
internal class RealMfaManager(
    mfaConfig: MfaConfig?,
    private val lanviraLogger: LanviraLogger,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
    private val lazyMfaTokenRepository: Lazy<MfaTokenRepository>,
) : MfaManager {
    @Volatile
    private var config: MfaConfig? = mfaConfig

    /**
     * One entry per blocked operation; each completes with success to retry, or with the error
     * passed to [resumeBlockedActions].
     */
    private val pendingActions = mutableListOf<CompletableDeferred<Result<Unit>>>()

    override fun setConfig(config: MfaConfig) {
        this.config = config
    }

    override suspend fun <T> withMfaHandling(
        operation: suspend (String?) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T {
        val mfaTokenRepository = lazyMfaTokenRepository.value
        val result = operation(mfaTokenRepository.retrieveMfaToken())
        if (!isPromptForMfaError(result)) return result

        // Without a listener nobody can verify, so the MFA error is handed back as it is.
        val currentConfig = config ?: run {
            lanviraLogger.warning("MFA required but no MFA config is set")
            return result
        }

        val pendingAction = CompletableDeferred<Result<Unit>>()
        val isFirstBlocked = synchronized(pendingActions) {
            pendingActions.add(pendingAction)
            pendingActions.size == 1
        }
        if (isFirstBlocked) {
            lanviraLogger.info("MFA required: notifying listener")
            currentConfig.listener.onMfaRequired(lazyInternalAuthManager.value.lanviraUser)
        }

        val outcome = try {
            withTimeoutOrNull(currentConfig.timeout) { pendingAction.await() }
        } finally {
            synchronized(pendingActions) { pendingActions.remove(pendingAction) }
        }

        if (outcome == null) {
            lanviraLogger.error("MFA verification timed out after ${currentConfig.timeout}")
            return mapMfaError(AuthenticationException("MFA verification timed out"))
        }
        return outcome.fold(
            onSuccess = {
                lanviraLogger.info("MFA verified: resuming blocked action")
                operation(mfaTokenRepository.retrieveMfaToken())
            },
            onFailure = { error ->
                lanviraLogger.error("MFA verification failed - ${error.message}")
                mapMfaError(error)
            },
        )
    }

    override fun resumeBlockedActions(mfaError: Throwable?) {
        val actions = synchronized(pendingActions) {
            pendingActions.toList().also { pendingActions.clear() }
        }
        lanviraLogger.info("Resuming ${actions.size} blocked MFA action(s)")
        val outcome: Result<Unit> = if (mfaError == null) Result.success(Unit) else Result.failure(mfaError)
        actions.forEach { it.complete(outcome) }
    }
}
