package io.lanvira.auth

import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.UserSignerKeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import me.tatarka.inject.annotations.Inject

/**
 * Public face of the auth module: the login methods, and the internal auth state mapped to the
 * public [AuthState].
 */
@Inject
internal class RealLanviraAuth(
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val internalAuthManager: InternalAuthManager,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
    private val lanviraLogger: LanviraLogger,
    private val mfaTokenRepository: MfaTokenRepository,
    override val sms: LoginWithSms,
    override val email: LoginWithEmail,
    override val customAuth: LoginWithCustomAuth,
    override val siwe: LoginWithSiwe,
    override val siws: LoginWithSiws,
    override val oAuth: LoginWithOAuth,
    override val passkey: LoginWithPasskey,
    private val userSignerKeyManager: UserSignerKeyManager,
) : LanviraAuth {
    /**
     * Unconfined, so each internal state change is mapped on the thread that made it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    override val authStateUpdates: StateFlow<AuthState> =
        internalAuthStateRepository.internalAuthState
            .map { it.toAuthState() }
            .stateIn(scope, SharingStarted.Eagerly, internalAuthStateRepository.currentAuthState.toAuthState())

    override val isReady: Boolean
        get() = internalAuthStateRepository.currentAuthState != InternalAuthState.NotReady

    override val user: LanviraUser?
        get() = (internalAuthStateRepository.currentAuthState.toAuthState() as? AuthState.Authenticated)?.user

    override suspend fun getAuthState(): AuthState {
        // Waits for the prior session to be restored, so NotReady is never returned.
        internalAuthManager.awaitInitializationComplete()
        return internalAuthStateRepository.currentAuthState.toAuthState()
    }

    override suspend fun awaitInitializationComplete() {
        internalAuthManager.awaitInitializationComplete()
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean =
        internalAuthManager.hasPersistedAuthCredentials()

    /**
     * Besides the session, the MFA token, the stored signer key and the analytics id belong to the
     * user who leaves, so they are cleared too.
     */
    override suspend fun logout() {
        lanviraLogger.info("Logging user out")
        internalAuthManager.logout()
        mfaTokenRepository.deleteMfaToken()
        userSignerKeyManager.clearStoredKey()
        clientAnalyticsIdRepository.clearClientAnalyticsId()
    }

    override suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (session: InternalAuthSession) -> Result<T>,
    ): Result<T> = internalAuthManager.ensureAuthenticated(onAuthenticated)

    /**
     * Settles an auth state left undetermined while offline; does nothing once it is settled.
     */
    override suspend fun onNetworkRestored() {
        internalAuthManager.restorePriorSessionIfNeeded()
    }

    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> =
        internalAuthManager.refreshSessionIfNeeded()

    private fun InternalAuthState.toAuthState(): AuthState =
        when (this) {
            is InternalAuthState.Authenticated -> AuthState.Authenticated(internalAuthManager.lanviraUser)
            InternalAuthState.AuthenticatedUnverified -> AuthState.AuthenticatedUnverified(Unit)
            InternalAuthState.NotReady -> AuthState.NotReady
            InternalAuthState.Unauthenticated -> AuthState.Unauthenticated
        }
}
