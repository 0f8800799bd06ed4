/*
 * Connects on-device embedded wallets through a webview handler and caches each wallet's connected
 * state, keyed by wallet address. The public entry points read the current auth state, pick either
 * a given wallet or the primary wallet, and hand off to attemptConnectWallet. That method rejects
 * wallets whose stack is not OnDevice and returns a cached Connected state without calling the
 * webview. Real connect calls are serialized by one shared mutex, and a "wallet_not_on_device"
 * error leads to one recovery followed by one more connect attempt. A collector started at
 * construction triggers background connects when the user is authenticated and clears the cache
 * when the user is unauthenticated.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.lanviraStack
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWebViewWalletConnector
internal constructor(
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
) : WebViewWalletConnector {
    // The SupervisorJob keeps a failing background connect from cancelling the auth-state
    // collector or other launched work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // An entry is created only after a successful connect, so a missing address means not
    // connected. The whole map is cleared when auth becomes Unauthenticated.
    private val embeddedWalletStates =
        ConcurrentHashMap<String, MutableStateFlow<EmbeddedWalletState>>()
    // The lock covers the whole connect-and-recover sequence. Mutex is not reentrant, so code that
    // runs while it is held calls only the three-argument connectWallet, which does not lock.
    private val connectWalletMutex = Mutex()

    // A StateFlow gives its current value to a new collector, so if the user is already
    // authenticated here, a background connect starts right away.
    init {
        subscribeToAuthStateUpdates()
    }

    // Checks only that the user is authenticated and has a primary wallet. It ignores whether that
    // wallet is already connected and which stack it uses.
    override suspend fun requiresConnection(): Boolean {
        val authState = internalAuthStateRepository.internalAuthState.value

        return authState is InternalAuthState.Authenticated &&
            authState.session.user.linkedAccounts
                .primaryWalletForEntropyInfo() != null
    }

    override suspend fun awaitImportedWalletConnect(
        wallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<AuthenticatedAndConnectedState> {
        // The return inside the lambda exits awaitImportedWalletConnect itself with the auth
        // failure.
        val session = ensureAuthenticated().getOrElse { err ->
            return Result.failure(err)
        }

        return attemptConnectWallet(session, wallet)
            .map { id -> AuthenticatedAndConnectedState(session.accessToken, id) }
    }

    override suspend fun awaitPrimaryEmbeddedWalletConnected(): Result<AuthenticatedAndConnectedState> {
        val session = ensureAuthenticated().getOrElse { err ->
            return Result.failure(err)
        }

        // Early return if the user doesn't have an embedded wallet
        val primaryWallet = session.user.linkedAccounts
            .primaryWalletForEntropyInfo()
            ?: return Result.failure(EmbeddedWalletException("User doesn't have an embedded wallet."))

        // On success, the entropy id is paired with the access token from the same session
        // snapshot that was used to connect.
        return attemptConnectWallet(session, primaryWallet)
            .map { id -> AuthenticatedAndConnectedState(session.accessToken, id) }
    }

    // The Result is discarded, so failures are visible only through the logger calls on the
    // connect path.
    override fun connectPrimaryEmbeddedWalletInBackgroundIfNeeded() {
        scope.launch {
            val authState = internalAuthStateRepository.internalAuthState.value

            if (authState is InternalAuthState.Authenticated) {
                val primaryWallet = authState.session.user.linkedAccounts
                    .primaryWalletForEntropyInfo()

                if (primaryWallet != null) {
                    attemptConnectWallet(authState.session, primaryWallet)
                }
            }
        }
    }

    private fun ensureAuthenticated(): Result<InternalAuthSession> {
        val authState = internalAuthStateRepository.internalAuthState.value

        return if (authState is InternalAuthState.Authenticated) {
            Result.success(authState.session)
        } else {
            Result.failure(EmbeddedWalletException("User is not authenticated."))
        }
    }

    private suspend fun attemptConnectWallet(
        session: InternalAuthSession,
        wallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<String> {
        // Wallets on any other stack fail here, so both await methods return a failure for them
        // and never reach the webview.
        if (wallet.lanviraStack != LanviraStack.OnDevice) {
            lanviraLogger.internal("This wallet type does not need to be connected via webview.")

            return Result.failure(EmbeddedWalletException("Wallet type does not need to be connected via webview."))
        }

        // This read does not take the lock. Two concurrent callers can both pass it; they then
        // queue on the mutex, and the second one hits the re-check inside the lock.
        val connectedWallet = embeddedWalletStates[wallet.address]?.value

        if (connectedWallet is EmbeddedWalletState.Connected) {
            lanviraLogger.debug("Wallet already connected.")

            return Result.success(connectedWallet.entropyId)
        }

        lanviraLogger.debug("Wallet exists and is not connected, attempting to connect.")

        return connectWallet(
            session.accessToken,
            wallet,
        )
    }

    private suspend fun connectWallet(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount,
    ): Result<String> {
        // Skip if the wallet is already connected
        val connected = embeddedWalletStates[embeddedWallet.address]?.value

        if (connected is EmbeddedWalletState.Connected) {
            lanviraLogger.info("Wallet already connected, no op.")

            return Result.success(connected.entropyId)
        }

        // Only one connection attempt runs at a time
        return connectWalletMutex.withLock {
            // The locked overload re-checks the cache. A caller that waited while another caller
            // connected the same address gets the cached entropy id instead of a second webview
            // call.
            connectWallet(
                accessToken,
                embeddedWallet,
                attemptRecovery = true
            )
        }
    }

    // attemptRecovery limits recovery to one round. The first pass runs with true and the pass
    // after recovery runs with false, so a repeated wallet_not_on_device becomes a plain failure.
    private suspend fun connectWallet(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        attemptRecovery: Boolean
    ): Result<String> {
        // Skip if the wallet is already connected
        val connected = embeddedWalletStates[embeddedWallet.address]?.value

        if (connected is EmbeddedWalletState.Connected) {
            lanviraLogger.info("Wallet already connected, no op.")

            return Result.success(connected.entropyId)
        }

        val walletDetails = embeddedWallet.toEmbeddedWalletDetails(embeddedWallet)

        val connectWalletResponse = webViewHandler.connectWallet(
            accessToken,
            walletDetails
        )

        return when (connectWalletResponse) {
            is IFrameResponse.Error -> {
                // For example, the first connect returns wallet_not_on_device, so recovery runs.
                // If the reconnect returns the same error, attemptRecovery is false and the code
                // takes the else branch, failing with that error's message.
                if (connectWalletResponse.type == "wallet_not_on_device" && attemptRecovery) {
                    lanviraLogger.info("Wallet needs recovery. Attempting to recover.")
                    recoverWalletThenTryConnecting(accessToken, embeddedWallet)
                } else {
                    val reason = connectWalletResponse.message

                    lanviraLogger.error("Error connecting wallet: $reason")

                    Result.failure(EmbeddedWalletException(reason))
                }
            }

            is IFrameResponse.Success -> {
                lanviraLogger.info("Wallet '${embeddedWallet.address}' connected!")

                val entropyId = connectWalletResponse.value.data.entropyId

                // Update local wallet state to connected
                val connectedState = embeddedWalletStates.getOrPut(embeddedWallet.address) {
                    MutableStateFlow(EmbeddedWalletState.Disconnected)
                }
                connectedState.value = EmbeddedWalletState.Connected(entropyId)

                Result.success(entropyId)
            }
        }
    }

    // collectLatest cancels the block for the previous emission, but the background connect is
    // launched as its own coroutine in scope and keeps running.
    private fun subscribeToAuthStateUpdates() {
        scope.launch {
            // Watch for auth state updates
            internalAuthStateRepository.internalAuthState.collectLatest { authState ->
                if (authState is InternalAuthState.Authenticated) {
                    connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
                } else if (authState is InternalAuthState.Unauthenticated) {
                    lanviraLogger.internal("User is unauthenticated. Disconnecting wallets.")

                    // After re-authentication the cache is empty, so the next connect goes back
                    // through the webview and does not reuse an old entropy id.
                    embeddedWalletStates.clear()
                }
            }
        }
    }

    // This runs while connectWalletMutex is held by the locked overload. The reconnect therefore
    // calls the lock-free overload; taking the non-reentrant mutex again would suspend forever.
    private suspend fun recoverWalletThenTryConnecting(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<String> {
        val walletDetails = embeddedWallet.toEmbeddedWalletDetails(embeddedWallet)

        val recoverWalletResponse = webViewHandler.recoverWallet(
            accessToken,
            walletDetails
        )

        when (recoverWalletResponse) {
            is IFrameResponse.Error -> {
                val reason = recoverWalletResponse.message

                lanviraLogger.error("Error recovering wallet: $reason")

                return Result.failure(EmbeddedWalletException(reason))
            }

            is IFrameResponse.Success -> {
                lanviraLogger.info("Successfully recovered wallet. Attempting to connect wallet now.")

                // Now that the wallet is recovered, attempt to connect again.
                return connectWallet(
                    accessToken,
                    embeddedWallet,
                    attemptRecovery = false
                )
            }
        }
    }
}
