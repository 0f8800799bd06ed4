/*
 * Keeps the SDK's auth state in step with the server, using authStateRepository as the single
 * shared state. On construction it restores any persisted session in the background, or marks the
 * session unverified when the device is confirmed offline. It then serves login, link, update,
 * unlink, refresh and logout calls. Every server reply that carries a session goes through
 * handleAuthResponse, which turns its Set, Ignore or Clear action into a stored session or a
 * logout. Every stored session goes through updateAuthSession, which may start automatic wallet
 * migration. Sessions created from a custom access token are renewed by calling the provider
 * passed to setTokenProvider instead of by using the refresh token.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraReadyStateManager
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.SessionClearedException
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponseTokens
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.NoNetworkException
import io.lanvira.network.LanviraApiException
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.migration.WalletMigrationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealInternalAuthManager(
    private val authRepository: AuthRepository,
    internal val authStateRepository: MutableInternalAuthStateRepository,
    internal val lanviraLogger: LanviraLogger,
    private val decodeJwt: DecodeJwt,
    private val authRefreshService: AuthRefreshService,
    private val networkStateManager: NetworkStateManager,
    private val disableAutomaticMigration: Boolean,
    private val walletMigration: WalletMigration,
    lanviraUserCreator: (InternalAuthManager) -> LanviraUser
) : InternalAuthManager {
    /**
     * The SupervisorJob keeps a failure in one launched coroutine, such as the network-restored
     * collector, from cancelling the init coroutine or the other way round.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Assigned only by subscribeToNetworkRestoredUpdates, which the shown code reaches only when
     * init finds no network and persisted tokens exist.
     */
    internal var networkUpdatesJob: Job? = null
    // Set while automatic migration runs, so the user re-fetch that follows it does not migrate again.
    private var isMigrating = false
    /**
     * Read only by reAuthenticateWithCustomAuth. A later setTokenProvider call replaces it, and
     * the next custom-auth renewal uses the new provider.
     */
    private var tokenProvider: (suspend () -> String?)? = null

    /**
     * Built once, with this manager passed in. login, linkAccount and unlink all return this same
     * instance rather than a new user object.
     */
    override val lanviraUser: LanviraUser = lanviraUserCreator(this)
    /**
     * Serialises restorePriorSessionIfNeeded between the init coroutine and outside callers. A
     * second caller waits for the first, then finds the state determined and returns without
     * another refresh.
     */
    private val restoreSessionMutex = Mutex()
    private var lanviraReadyStateManager = LanviraReadyStateManager()

    /**
     * The restore runs asynchronously, so the constructor returns before the auth state is known.
     * Callers that need the outcome must suspend on awaitInitializationComplete.
     */
    init {
        scope.launch {
            // Only a confirmed disconnect takes the offline path. Any other network state attempts
            // a restore, and refreshSession then checks connectivity again before any request.
            if (networkStateManager.current.isConfirmedDisconnected()) {
                lanviraLogger.debug("Lanvira initialized with no network connectivity.")
                handleNetworkOfflineAtInit()
            } else {
                restorePriorSessionIfNeeded()
            }

            lanviraLogger.internal("Setting lanvira ready state to true")
            // This runs after either branch has finished, including a restore that ended in
            // failure, so awaitInitializationComplete never waits on a failed restore.
            lanviraReadyStateManager.setReady(true)
        }
    }

    override fun setTokenProvider(tokenProvider: suspend () -> String?) {
        this.tokenProvider = tokenProvider
    }

    override suspend fun awaitInitializationComplete() {
        lanviraReadyStateManager.awaitReady()
        lanviraLogger.internal("Lanvira is ready")
    }

    /**
     * This checks only the persisted tokens, so it can return true while the in-memory state is
     * Unauthenticated or AuthenticatedUnverified.
     */
    override suspend fun hasPersistedAuthCredentials(): Boolean = authStateRepository.loadPersistedSessionTokens() != null

    /**
     * Handles session restoration when the app is initialized offline.
     * If prior persisted credentials exist, we inform devs with [InternalAuthState.AuthenticatedUnverified].
     * When connectivity returns, a verification fetch is required to confirm session validity.
     * If no prior credentials exist, updates auth state to [InternalAuthState.Unauthenticated].
     */
    private suspend fun handleNetworkOfflineAtInit() {
        // Without tokens, logout moves the state to Unauthenticated, so the state counts as
        // determined and a later restore does nothing.
        val sessionTokens =
            authStateRepository.loadPersistedSessionTokens() ?: run {
                lanviraLogger.debug("No prior session -- setting auth state to Unauthenticated")
                logout()
                return
            }

        lanviraLogger.debug(
            """
            A prior user session exists, but Lanvira can't verify the authenticated state of the user
            until network connectivity is restored. The auth state will remain "AuthenticatedUnverified" until
            connectivity is restored, at which point, Lanvira will automatically attempt to confirm
            the user's authenticated state.

            Alternatively, you may call Lanvira.onNetworkRestored once you determine network is restored.
            """.trimIndent()
        )

        // The state is set before the subscription starts. When the network returns,
        // refreshSession therefore sees AuthenticatedUnverified and refreshes from the persisted
        // tokens.
        authStateRepository.updateInternalAuthState(InternalAuthState.AuthenticatedUnverified)
        subscribeToNetworkRestoredUpdates()
    }

    /**
     * Restores a previous session if one exists (concurrency-guarded by [restoreSessionMutex]).
     * - If the auth state has already been determined, does nothing.
     * - If no prior tokens exist, logs the user out.
     * - If tokens exist, attempts to refresh the session.
     * - On success: updates auth state to [InternalAuthState.Authenticated].
     * - On definitive auth failure (HTTP 4xx): logs the user out.
     * - On other failures: sets auth state to [InternalAuthState.AuthenticatedUnverified]
     *   so callers know verification is pending.
     */
    override suspend fun restorePriorSessionIfNeeded() {
        restoreSessionMutex.withLock {
            // The state may already be determined, for example by an earlier restore or by a login
            // that finished first. In that case the stored state is left untouched.
            if (authStateRepository.internalAuthState.value.hasBeenDetermined()) {
                lanviraLogger.debug("User auth state already determined. No need to restore.")
                return
            }

            val persistedAuthCredentials =
                authStateRepository.loadPersistedSessionTokens() ?: run {
                    lanviraLogger.internal("No prior session to restore, setting auth state to Unauthenticated.")
                    logout()
                    return
                }

            lanviraLogger.debug("Prior session exists! Attempting to restore")

            // Traced cases: a 401 reply logs out. A 503 reply or NoNetworkException leaves the
            // state AuthenticatedUnverified. A backend Clear action has already logged out in
            // handleClearAuthSession, so nothing more is done here.
            refreshSession(persistedAuthCredentials).onFailure {
                // Only a 4xx reply from the Lanvira API clears the session. Network errors, 5xx
                // replies and NoNetworkException keep the persisted credentials so that a later
                // refresh can verify them.
                if (it.isDefinitivelyLanviraApiResponseError) {
                    lanviraLogger.debug("Lanvira API rejected session refresh when restoring session, clearing user credentials.")
                    logout()
                } else if (it is SessionClearedException) {
                    lanviraLogger.debug("Lanvira backend requested session clear during restoration. User has been logged out.")
                } else {
                    lanviraLogger.debug(
                        """
                                Session restoration failed, but not from Lanvira API rejection.
                                Updating auth state to AuthenticatedUnverified, and will not
                                clear user credentials.
                                Error: $it
                            """.trimIndent()
                    )
                    authStateRepository.updateInternalAuthState(InternalAuthState.AuthenticatedUnverified)
                }
            }.onSuccess {
                lanviraLogger.debug("Prior session successfully restored.")
            }
        }
    }

    /**
     * The session is refreshed first so that the link request carries an unexpired access token. A
     * failure from either step is returned unchanged, and the stored session is replaced only
     * after the link succeeds.
     */
    override suspend fun linkAccount(linkType: LinkType): Result<LanviraUser> {
        val authSession = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        val user = authRepository.link(linkType, authSession.accessToken).toResult().getOrElse { return Result.failure(it) }
        val updatedAuthSession = authSession.copy(user = user)
        // This stores the session with the linked user and may run wallet migration before the
        // method returns.
        updateAuthSession(updatedAuthSession)
        // The shared lanviraUser wrapper is returned, not the user object from the response. The
        // wrapper reads from the updated auth state.
        return Result.success(lanviraUser)
    }

    /**
     * The session is refreshed first because toUpdateAccountType needs the current email or phone
     * number from the session's user to build the request.
     */
    override suspend fun updateAccount(loginType: LoginType): Result<Unit> {
        val authSession = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        val updateAccountType = toUpdateAccountType(loginType, authSession).getOrElse { return Result.failure(it) }
        val user = authRepository.update(updateAccountType, authSession.accessToken).toResult().getOrElse { return Result.failure(it) }
        val updatedAuthSession = authSession.copy(user = user)
        updateAuthSession(updatedAuthSession)
        return Result.success(value = Unit)
    }

    override suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser> {
        val authSession = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        val user = authRepository.unlink(accountType, authSession.accessToken).toResult().getOrElse { return Result.failure(it) }
        val updatedAuthSession = authSession.copy(user = user)
        updateAuthSession(updatedAuthSession)
        return Result.success(lanviraUser)
    }

    /**
     * Builds the request from the old value in the session and the new value and code in
     * loginType. For example, an Email login whose session user has no email address fails before
     * any request is sent.
     */
    private fun toUpdateAccountType(
        loginType: LoginType,
        authSession: InternalAuthSession
    ): Result<UpdateAccountType> {
        return when (loginType) {
            is LoginType.Email -> {
                val currentEmailAddress =
                    authSession.user.emailAddress
                        ?: return Result.failure(AuthenticationException("User must have an existing email linked to update it."))
                Result.success(
                    UpdateAccountType.Email(
                        oldEmail = currentEmailAddress,
                        newEmail = loginType.emailAddress,
                        code = loginType.code
                    )
                )
            }

            is LoginType.Sms -> {
                val currentPhoneNumber =
                    authSession.user.phoneNumber
                        ?: return Result.failure(AuthenticationException("User must have an existing phone number linked to update it."))
                Result.success(
                    UpdateAccountType.Sms(
                        oldPhoneNumber = currentPhoneNumber,
                        newPhoneNumber = loginType.phoneNumber,
                        code = loginType.code
                    )
                )
            }

            else -> {
                Result.failure(AuthenticationException("Email address not specified."))
            }
        }
    }

    override suspend fun login(loginType: LoginType): Result<LanviraUser> {
        // A successful login is exposed as the shared lanviraUser, not the raw session.
        return internalLogin(loginType = loginType).fold(
            onSuccess = { Result.success(lanviraUser) },
            onFailure = {
                Result.failure(it)
            }
        )
    }

    /**
     * collectLatest cancels a refresh that is still running when a newer network-restored event
     * arrives. Each event calls the no-argument refreshSession, which picks its path from the
     * state at that moment.
     */
    private fun subscribeToNetworkRestoredUpdates() {
        networkUpdatesJob =
            scope.launch {
                networkStateManager.observeNetworkRestored().collectLatest {
                    refreshSession()
                }
            }
    }

    /**
     * Shared method for both [login] and [reAuthenticateWithCustomAuth]
     */
    private suspend fun internalLogin(loginType: LoginType): Result<InternalAuthSession> {
        // Errors are only logged here. handleAuthResponse decides whether the failure also clears
        // the session.
        val authResult =
            authRepository.authenticate(
                loginType = loginType
            ).toResult()

        authResult.exceptionOrNull()?.let {
            lanviraLogger.internal("Login failed, error: $it")
        }
        return handleAuthResponse(authResult)
    }

    /**
     * Shared by login and every refresh path. Traced cases: 400 or 401 logs out and returns the
     * error. 500, a null status or NoNetworkException returns the error and keeps the current
     * state.
     */
    private suspend fun handleAuthResponse(authResult: Result<AuthSessionResponse>): Result<InternalAuthSession> {
        return authResult.fold(
            onSuccess = { authSessionResponse ->
                handleSuccessfulAuthResponse(authSessionResponse)
            },
            onFailure = { error ->
                if (!error.isDefinitivelyLanviraApiResponseError) {
                    lanviraLogger.debug(
                        """
                                  Auth request failed, but not because Lanvira API returned a 401. 
                                  Bubbling error up without clearing user credentials.
                                  Error: $error
                              """.trimIndent()
                    )
                } else {
                    lanviraLogger.debug("Lanvira API rejected auth request, logging user out.")
                    logout()
                }
                Result.failure(error)
            }
        )
    }

    /**
     * True only for a LanviraApiException whose status is 400..499. For example, 401 gives true,
     * while 503, a null status or any other Throwable gives false.
     */
    private val Throwable.isDefinitivelyLanviraApiResponseError: Boolean
        get() {
            return (this as? LanviraApiException)?.statusCode?.let { statusCode ->
                statusCode in 400..499
            } ?: false
        }

    /**
     * Clear logs out and fails. Set stores the new tokens and user. Ignore keeps the current
     * tokens when none are sent and replaces only the user.
     */
    private suspend fun handleSuccessfulAuthResponse(authSessionResponse: AuthSessionResponse): Result<InternalAuthSession> {
        return when (val action = authSessionResponse.sessionUpdateAction) {
            is SessionUpdateAction.Clear -> handleClearAuthSession()

            is SessionUpdateAction.Set ->
                handleSetAuthSession(
                    user = authSessionResponse.user,
                    tokens = action.authSessionResponseTokens,
                    loginMethod = authSessionResponse.loginMethod
                )

            is SessionUpdateAction.Ignore ->
                handleIgnoreAuthSession(
                    user = authSessionResponse.user,
                    tokens = action.authSessionResponseTokens,
                    loginMethod = authSessionResponse.loginMethod
                )
        }
    }

    private suspend fun handleSetAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod
    ): Result<InternalAuthSession> {
        val authSession = createInternalAuthSession(user, tokens, loginMethod)
        updateAuthSession(authSession)
        return Result.success(authSession)
    }

    private suspend fun handleClearAuthSession(): Result<InternalAuthSession> {
        logout()
        return Result.failure(SessionClearedException("Authenticate was successful, but Lanvira backend requested this user be logged out."))
    }

    private suspend fun handleIgnoreAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens?,
        loginMethod: LoginMethod
    ): Result<InternalAuthSession> {
        // An Ignore action that still carries tokens is handled exactly like Set.
        if (tokens != null) return handleSetAuthSession(user, tokens, loginMethod)

        // Without tokens, only an Authenticated state has a session to update. From
        // AuthenticatedUnverified this fails, and restorePriorSessionIfNeeded treats that failure
        // as non-4xx and keeps the state unverified.
        val authenticatedState =
            authStateRepository.internalAuthState.value as? InternalAuthState.Authenticated
                ?: return Result.failure(AuthenticationException("User must be authenticated before calling refresh user."))

        val updatedAuthSession = copyAndUpdateUser(authenticatedState.session, user)
        return Result.success(updatedAuthSession)
    }

    private fun createInternalAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod
    ): InternalAuthSession {
        // The response field token becomes the session's access token. The other two tokens keep
        // their names.
        return InternalAuthSession(
            user = user,
            accessToken = tokens.token,
            refreshToken = tokens.refreshToken,
            identityToken = tokens.identityToken,
            loginMethod = loginMethod
        )
    }

    /**
     * This is synchronous and reads a single snapshot of the state without refreshing, so an
     * expired session still reaches onAuthenticated.
     */
    override fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        default: () -> T
    ): T =
        when (val authenticatedState = authStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> {
                onAuthenticated(authenticatedState.session)
            }

            else -> {
                default()
            }
        }

    /**
     * The callback runs only with a session that refreshSessionIfNeeded has returned, and its
     * Result is passed back unchanged.
     */
    override suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession) -> Result<T>): Result<T> {
        val authSession = refreshSessionIfNeeded().getOrElse { error -> return Result.failure(error) }

        return onAuthenticated(authSession)
    }

    /**
     * Unlike refreshSessionIfNeeded, this needs an Authenticated state. An AuthenticatedUnverified
     * state fails here.
     */
    override suspend fun refreshUser(): Result<InternalAuthSession> {
        val authenticatedState =
            authStateRepository.internalAuthState.value as? InternalAuthState.Authenticated
                ?: return Result.failure(AuthenticationException("User must be authenticated before calling refresh user."))

        return refreshUser(authenticatedState.session)
    }

    /**
     * Unless the device is offline, this always contacts the server, even when the access token
     * has not yet expired.
     */
    override suspend fun refreshSession(): Result<InternalAuthSession> {
        return when (val authenticatedState = authStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> refreshSession(authenticatedState.session)
            is InternalAuthState.AuthenticatedUnverified -> refreshSessionForAuthenticatedUnverified()
            else -> Result.failure(AuthenticationException("User must be authenticated before calling refresh."))
        }
    }

    /**
     * Only the in-memory state is changed here. The shown code does not touch the persisted tokens
     * directly.
     */
    override suspend fun logout() {
        authStateRepository.updateInternalAuthState(InternalAuthState.Unauthenticated)
    }

    /**
     * For Authenticated, the server is contacted only when the token is expired.
     * AuthenticatedUnverified always refreshes from persisted tokens, because there is no verified
     * session to reuse.
     */
    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> {
        return when (val authenticatedState = authStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> refreshSessionIfNeeded(authenticatedState.session)
            is InternalAuthState.AuthenticatedUnverified -> refreshSessionForAuthenticatedUnverified()
            else -> Result.failure(AuthenticationException("User must be authenticated before calling refresh session."))
        }
    }

    /**
     * After a full or partial migration, the user is re-fetched so the session reflects the
     * migrated wallets. The result of that re-fetch is ignored. The re-fetch passes through
     * updateAuthSession, which does not start migration again while one is running.
     */
    override suspend fun migrateWalletsIfNeeded(): Result<Unit> =
        when (val result = walletMigration.migrateIfNeeded()) {
            is WalletMigrationResult.Success -> {
                // The Result of refreshUser is discarded, so a failed re-fetch still reports a
                // successful migration.
                refreshUser()
                Result.success(Unit)
            }
            is WalletMigrationResult.NotRequired -> Result.success(Unit)
            is WalletMigrationResult.PartialFailure -> {
                // A partial failure re-fetches the user like a full success, but still returns the
                // migration error. A full Failure returns its error without a re-fetch.
                refreshUser()
                Result.failure(result.error)
            }
            is WalletMigrationResult.Failure -> Result.failure(result.error)
        }

    /**
     * With persisted tokens, this refreshes from them. Without any, it logs out so that the state
     * no longer claims a pending session.
     */
    private suspend fun refreshSessionForAuthenticatedUnverified(): Result<InternalAuthSession> {
        authStateRepository.loadPersistedSessionTokens()?.let {
            return refreshSession(it)
        } ?: run {
            logout()
            return Result.failure(AuthenticationException("User must be authenticated before calling refresh session."))
        }
    }

    /**
     * The state is stored before migration starts. Example: the first call sets isMigrating, and a
     * successful migration calls refreshUser, then copyAndUpdateUser, then this method again. That
     * inner call stores the new user and returns early, so migration is not started twice.
     */
    private suspend fun updateAuthSession(authSession: InternalAuthSession) {
        authStateRepository.updateInternalAuthState(InternalAuthState.Authenticated(authSession))
        if (disableAutomaticMigration || isMigrating) return
        isMigrating = true
        try {
            migrateWalletsIfNeeded()
        } finally {
            // Resetting the flag in finally lets later sessions migrate again, even if
            // migrateWalletsIfNeeded throws.
            isMigrating = false
        }
    }

    /**
     * Expiry is read from the decoded access token. An unexpired session is returned without any
     * network call.
     */
    private suspend fun refreshSessionIfNeeded(session: InternalAuthSession): Result<InternalAuthSession> =
        if (decodeJwt(session.accessToken).isExpired) {
            refreshSession(session)
        } else {
            Result.success(session)
        }

    /**
     * An expired token triggers a full session refresh, whose reply also carries the user, instead
     * of a user fetch with a token that would be rejected.
     */
    private suspend fun refreshUser(session: InternalAuthSession): Result<InternalAuthSession> =
        if (decodeJwt(session.accessToken).isExpired) {
            refreshSession(session)
        } else {
            authRepository.refreshUser(authToken = session.accessToken).toResult().map { user ->
                copyAndUpdateUser(session, user)
            }
        }

    /**
     * The copy keeps every token and replaces only the user. Storing it through updateAuthSession
     * may start wallet migration.
     */
    private suspend fun copyAndUpdateUser(
        session: InternalAuthSession,
        updatedUser: InternalLanviraUser
    ): InternalAuthSession {
        val updatedAuthSession = session.copy(user = updatedUser)
        updateAuthSession(updatedAuthSession)
        return updatedAuthSession
    }

    private suspend fun refreshSession(session: InternalAuthSession): Result<InternalAuthSession> {
        // An offline failure is returned without changing the state, so callers such as restore
        // can keep the session unverified.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return Result.failure(NoNetworkException)
        }

        // Sessions created from a custom access token are renewed by logging in again through
        // tokenProvider rather than by using the Lanvira refresh token.
        return when (session.loginMethod) {
            LoginMethod.CustomAccessToken -> reAuthenticateWithCustomAuth()

            else -> {
                refreshTokensWithLanvira(
                    currentAccessToken = session.accessToken,
                    currentRefreshToken = session.refreshToken,
                    currentLoginMethod = session.loginMethod
                )
            }
        }
    }

    /**
     * Same routing as the session overload, but starts from persisted tokens. It is used during
     * restore and for AuthenticatedUnverified, when no user object is in memory.
     */
    private suspend fun refreshSession(tokens: InternalAuthSessionTokens): Result<InternalAuthSession> {
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return Result.failure(NoNetworkException)
        }

        return when (tokens.loginMethod) {
            LoginMethod.CustomAccessToken -> reAuthenticateWithCustomAuth()

            else -> {
                refreshTokensWithLanvira(
                    currentAccessToken = tokens.accessToken,
                    currentRefreshToken = tokens.refreshToken,
                    currentLoginMethod = tokens.loginMethod
                )
            }
        }
    }

    /**
     * The refresh reply is handled exactly like a login reply, so a 4xx reply or a Clear action
     * logs the user out here as well.
     */
    private suspend fun refreshTokensWithLanvira(
        currentAccessToken: String,
        currentRefreshToken: String,
        currentLoginMethod: LoginMethod
    ): Result<InternalAuthSession> {
        val authResult =
            authRefreshService
                .refreshSession(
                    authToken = currentAccessToken,
                    refreshToken = currentRefreshToken,
                    currentLoginMethod = currentLoginMethod
                ).toResult()
        return handleAuthResponse(authResult)
    }

    private suspend fun reAuthenticateWithCustomAuth(): Result<InternalAuthSession> {
        // This is null when setTokenProvider was never called or when the provider returns no
        // token.
        val customAccessToken = tokenProvider?.invoke()
        customAccessToken?.let {
            // A fresh custom-token login replaces the whole session, including the user, through
            // the usual handleAuthResponse path.
            return internalLogin(LoginType.CustomAccessToken(it))
        } ?: run {
            val message = "Custom access token from tokenProvider null. Logging user out."
            lanviraLogger.debug(message)
            logout()
            return Result.failure(AuthenticationException(message))
        }
    }
}
