package io.lanvira.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.lanviraPromptForMfaErrorCodes
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.rpc.EthereumRpcRequestBody
import io.lanvira.wallet.rpc.SolanaSignMessageParams
import io.lanvira.wallet.rpc.SolanaSignMessageRequest
import io.lanvira.wallet.rpc.SolanaSignTransactionParams
import io.lanvira.wallet.rpc.SolanaSignTransactionRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import io.lanvira.wallet.webview.UserSignerSignRequestData
import io.lanvira.wallet.webview.WebViewHandler
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

@Keep
@Suppress("ktlint:standard:property-naming")
internal class RealWebViewHandler(
    private val context: Context,
    lanviraEnvironment: LanviraEnvironment,
    appId: String,
    appClientId: String,
    logLevel: LanviraLogLevel,
    private val networkStateManager: NetworkStateManager,
) : WebViewHandler {
    /**
     * Staging gets its own host; every other environment uses the production host.
     */
    private val baseUrl =
        when (lanviraEnvironment) {
            LanviraEnvironment.Staging -> "https://auth.staging.wallet-host.example"
            else -> "https://auth.wallet-host.example"
        }
    /**
     * SupervisorJob keeps one failed child, such as a message handler, from cancelling the rest of
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val webViewUrl = "$baseUrl/apps/$appId/embedded-wallets?client_id=$appClientId"

    /**
     * Volatile because the field is written on the main thread and read from IO-dispatcher
     * coroutines.
     */
    @Volatile
    private var webView: WebView? = null

    /**
     * Not synchronized: it is only called inside withContext(Dispatchers.Main.immediate), and the
     * main thread serializes creation. The field is assigned after loadUrl, so a non-null webView
     * means loading has started, not that the page is ready.
     */
    private fun getWebView(): WebView =
        webView ?: createAndConfigureWebView().apply {
            loadUrl(webViewUrl)
            webView = this
        }

    override fun isWebViewInitialized(): Boolean = webView != null

    private val webViewState = WebViewState()

    private val pingReadyMutex = Mutex()

    /**
     * explicitNulls = false leaves null properties out of encoded requests and reads missing ones
     * as null. ignoreUnknownKeys lets replies carry fields the response classes don't declare.
     */
    private val json =
        Json {
            explicitNulls = false
            ignoreUnknownKeys = true
        }

    /**
     * Keyed by request id. sendRequestToWebView writes entries and onWebViewMessageReceived reads
     * them, each from coroutines on scope or the caller's context.
     */
    private val requestToStringResponseChannelMap = mutableMapOf<String, Channel<String>>()

    private val internalAppIds = listOf("INTERNAL_APP_ID_PLACEHOLDER")
    /**
     * Any level other than NONE turns logging on; the exact level isn't consulted further.
     */
    private val printLogs = logLevel != LanviraLogLevel.NONE
    private val isInternalAppId = internalAppIds.contains(appId)

    @SuppressLint("JavascriptInterface")
    private fun createAndConfigureWebView(): WebView =
        WebView(context).apply {
            this.settings.javaScriptEnabled = true

            this.settings.domStorageEnabled = true

            // The page calls back through this object under JS_INTERFACE_NAME. The callback runs
            // off the main thread, and onWebViewMessageReceived moves the work onto scope.
            addJavascriptInterface(
                LanviraJavascriptInterface { message ->
                    onWebViewMessageReceived(message)
                },
                JS_INTERFACE_NAME,
            )

            this.webViewClient =
                object : WebViewClient() {
                    override fun onPageFinished(
                        view: WebView,
                        url: String,
                    ) {
                        printLog("Page finished loading: $url")

                        // This runs on every finished load, so a reload also gets the flag before
                        // the ready ping starts.
                        this@apply.evaluateJavascript(scriptSource, null)
                        awaitReadyInBackground()
                    }
                }
        }

    init {
        if (isInternalAppId) {
            // setWebContentsDebuggingEnabled is process-wide, so for internal app ids it applies
            // to every WebView in the app, not only this one.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Both subscriptions start at construction, before any WebView exists. The WebView is
        // created lazily by the first ensureWebViewLoaded, which a network-restored event also
        // reaches.
        subscribeToWebViewReady()
        subscribeToNetworkUpdates()
    }

    private fun subscribeToWebViewReady() {
        scope.launch {
            // Only logs once ready; it neither loads the WebView nor pings.
            webViewState.awaitReady()
            printLog("Webview is ready!")
        }
    }

    private fun subscribeToNetworkUpdates() {
        scope.launch {
            // Once the device is back online, load the webview and check its ready state again.
            networkStateManager.observeNetworkRestored().collectLatest {
                awaitReady()
            }
        }
    }

    // Pings the iframe for its ready state in a background coroutine, until it responds or the ping times out.
    private fun awaitReadyInBackground() {
        printLog("Preemptively checking webview ready state")
        // Only a confirmed disconnect skips the check; an unknown network state still pings.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            printLog("No network, cancelling webview ready state check.")
            return
        }

        scope.launch {
            awaitReady()
        }
    }

    /**
     * Returns early once any WebView exists, whether or not its page has loaded or reported ready.
     */
    override suspend fun ensureWebViewLoaded() {
        if (webView != null) return

        if (networkStateManager.current.isConfirmedDisconnected()) {
            // Offline, this returns without creating a WebView; the network-restored subscription
            // calls awaitReady, which loads it later.
            printInternalLog("No network, not loading webview until network is restored.")
            return
        }

        // A WebView must be created on the main thread. immediate avoids a second dispatch when
        // the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            getWebView()
        }
    }

    private suspend fun awaitReady(): Result<Unit> {
        // Ensure the webview is loaded before pinging ready. This will no-op if the webview is already loaded.
        ensureWebViewLoaded()

        // The mutex allows only one ping loop at a time. A caller that waited on the lock sees the
        // flag set by the first loop and returns at once.
        pingReadyMutex.withLock {
            if (webViewState.isReady()) {
                return Result.success(Unit)
            }

            return pingReadyUntilSuccessfulOrTimedOut().also {
                if (it.isSuccess) printLog("Webview is ready.")
                it.exceptionOrNull()?.let { e -> printLog("Webview ready check failed: ${e.message}") }
            }
        }
    }

    private suspend fun pingReadyUntilSuccessfulOrTimedOut(timeout: Duration = 15.seconds): Result<Unit> {
        try {
            // withTimeout throws TimeoutCancellationException, which is a CancellationException.
            // After 15 s the catch below therefore turns the timeout into a failed Result instead
            // of letting it propagate.
            return withTimeout(timeout) {
                while (true) {
                    if (webViewState.isReady()) {
                        return@withTimeout Result.failure(EmbeddedWalletException("Unexpected error while pinging ready."))
                    }

                    // Each ping is capped at 150 ms inside pingReady. With the default 15 s
                    // budget, an iframe that never answers gets about 15000 / 150 = 100 attempts.
                    // Any non-success reply leads to another attempt while the coroutine is
                    // active.
                    val response = pingReady()

                    when (response) {
                        is IFrameResponse.Success -> {
                            // The ready flag is set only here, after the iframe answered a Ready
                            // ping, and awaitReady relies on it to skip further pinging.
                            webViewState.setReady(true)
                            return@withTimeout Result.success(Unit)
                        }

                        else -> {
                            // isActive turns false once the surrounding timeout or the caller
                            // cancels, and the loop then leaves with a failure.
                            if (!isActive) {
                                printInternalLog("Coroutine cancelled -- breaking from ping ready loop.")
                                break
                            }
                        }
                    }
                }

                // Return failure if the coroutine was cancelled
                Result.failure(EmbeddedWalletException("Unexpected error while pinging ready."))
            }
        } catch (e: CancellationException) {
            printLog("Ping ready cancelled with exception: ${e.message}")
            return Result.failure(e)
        }
    }

    private suspend fun pingReady(): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Ready,
                data = null as EmbeddedWalletDetails?,
            )
        // This is a short per-attempt limit; the retry loop in pingReadyUntilSuccessfulOrTimedOut
        // bounds the total time.
        val timeout = 150.milliseconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        // A missing MFA manager ends the request before anything is posted to the WebView.
        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        // The ping goes through the same MFA wrapper as wallet requests, and onMfaRequired hands
        // the error back unchanged.
        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.IFrameReadyResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.CreateEthereumWallet,
                data =
                    CreateEthereumWalletRequestData(
                        accessToken,
                        existingSolanaWalletAddress,
                    ),
            )
        // Wallet creation, user signing and delegation allow 60 s; connect, recover, RPC and MFA
        // requests allow 30 s. On expiry the request resolves to request_timed_out rather than
        // throwing.
        val timeout = 60.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.CreateAdditional,
                data =
                    CreateAdditionalWalletRequestData(
                        accessToken,
                        chainType,
                        entropyId,
                        entropyIdVerifier,
                        hdWalletIndex,
                    ),
            )
        val timeout = 60.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.CreateSolanaWallet,
                data =
                    CreateSolanaWalletRequestData(
                        accessToken,
                        existingEthereumWalletAddress,
                    ),
            )
        val timeout = 60.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun connectWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Connect,
                data = ConnectWalletRequestData(accessToken, embeddedWalletDetails),
            )
        printLog("Attempting to connect to wallet")
        val timeout = 30.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.ConnectWalletResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Recover,
                data =
                    RecoverWalletRequestData(
                        accessToken,
                        embeddedWalletDetails.entropyWalletDetails.entropyId,
                        embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier,
                    ),
            )
        printLog("Attempting to recover wallet")
        val timeout = 30.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.RecoverWalletResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        val iFrameRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Rpc,
                data =
                    RpcRequestData(
                        accessToken,
                        embeddedWalletDetails,
                        EthereumRpcRequestBody(request.method, request.params),
                    ),
            )
        val timeout = 30.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${iFrameRequest.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(iFrameRequest).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.WalletRpcResponse<String>>(iFrameRequest.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Rpc,
                data =
                    RpcRequestData(
                        accessToken,
                        embeddedWalletDetails,
                        SolanaSignMessageRequest(
                            params = SolanaSignMessageParams(message),
                        ),
                    ),
            )
        val timeout = 30.seconds

        // If the device is disconnected, return an error.
        val webResponse: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> =
            if (networkStateManager.current.isConfirmedDisconnected()) {
                IFrameResponse.Error(
                    type = "device_not_connected",
                    message = "The device is not connected to the internet.",
                )
            } else {
                val mfaManager: MfaManager =
                    lazyMfaManager?.value ?: run {
                        printErrorLog("MFA manager not available for ${request.event} request")
                        // Here a missing MFA manager is returned straight away as a failed Result.
                        // Offline and iframe errors instead go through the when below.
                        return Result.failure(
                            EmbeddedWalletException("MFA manager is not initialized. This should never happen."),
                        )
                    }

                mfaManager.withMfaHandling(
                    performRequest = {
                        val serializedRequest = stringData(request).orEmpty()
                        withTimeoutOrNull(timeout) {
                            sendRequestToWebView<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>>(
                                request.id,
                                serializedRequest,
                            )
                        } ?: IFrameResponse.Error(
                            type = "request_timed_out",
                            message = "The iFrame request timed out.",
                        )
                    },
                    isMfaError = { it.isMfaError() },
                    onMfaRequired = { error ->
                        error
                    },
                )
            }

        // Every IFrameResponse.Error, including timeouts and device_not_connected, becomes an
        // EmbeddedWalletException carrying only the message; the error type is dropped.
        return when (webResponse) {
            is IFrameResponse.Success<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> -> {
                // The signature sits three levels deep: the RPC response wrapper, its response
                // body, then that body's data.
                val solanaResponse =
                    SolanaSignMessageResponse(webResponse.value.data.response.data.signature)
                Result.success(solanaResponse)
            }
            is IFrameResponse.Error -> Result.failure(EmbeddedWalletException(webResponse.message))
        }
    }

    override suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Rpc,
                data =
                    RpcRequestData(
                        accessToken,
                        embeddedWalletDetails,
                        SolanaSignTransactionRequest(
                            params = SolanaSignTransactionParams(transaction),
                        ),
                    ),
            )
        val timeout = 30.seconds

        // If the device is disconnected, return an error.
        val webResponse: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> =
            if (networkStateManager.current.isConfirmedDisconnected()) {
                IFrameResponse.Error(
                    type = "device_not_connected",
                    message = "The device is not connected to the internet.",
                )
            } else {
                val mfaManager: MfaManager =
                    lazyMfaManager?.value ?: run {
                        printErrorLog("MFA manager not available for ${request.event} request")
                        return Result.failure(
                            EmbeddedWalletException("MFA manager is not initialized. This should never happen."),
                        )
                    }

                mfaManager.withMfaHandling(
                    performRequest = {
                        val serializedRequest = stringData(request).orEmpty()
                        withTimeoutOrNull(timeout) {
                            sendRequestToWebView<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>>(
                                request.id,
                                serializedRequest,
                            )
                        } ?: IFrameResponse.Error(
                            type = "request_timed_out",
                            message = "The iFrame request timed out.",
                        )
                    },
                    isMfaError = { it.isMfaError() },
                    onMfaRequired = { error ->
                        error
                    },
                )
            }

        return when (webResponse) {
            is IFrameResponse.Success<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> -> {
                // The same nesting as the message path, ending in signedTransaction instead of
                // signature.
                val solanaResponse =
                    SolanaSignTransactionResponse(webResponse.value.data.response.data.signedTransaction)
                Result.success(solanaResponse)
            }
            is IFrameResponse.Error -> Result.failure(EmbeddedWalletException(webResponse.message))
        }
    }

    override suspend fun signWithUserSigner(
        accessToken: String,
        message: ByteArray,
    ): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.UserSign,
                data = UserSignerSignRequestData(accessToken, message),
            )
        val timeout = 60.seconds

        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.UserSignerSignResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.SetMfaToken,
                data = data,
            )
        val timeout = 30.seconds

        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.SetMfaTokenResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    override suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.ClearMfa,
                data = data,
            )
        val timeout = 30.seconds

        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.ClearMfaResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    /**
     * Both are assigned after construction. Until lazyMfaManager is set, every request fails with
     * mfa_manager_not_available. Without lazyInternalAuthManager, syncMfaTokenToIframe returns
     * without sending anything.
     */
    internal var lazyMfaManager: Lazy<MfaManager>? = null
    internal var lazyInternalAuthManager: Lazy<InternalAuthManager>? = null

    // Sends the MFA token to the iFrame. Without a token, a stub token is sent if the user has MFA methods;
    //  otherwise nothing is sent.
    private suspend fun syncMfaTokenToIframe(mfaToken: String?) {
        try {
            printInternalLog("Attempting to sync MFA token to iFrame")

            // A missing auth manager, or an auth state that isn't authenticated, ends the sync
            // without sending anything.
            val lazyAuthManager = this@RealWebViewHandler.lazyInternalAuthManager ?: return
            val authManager = lazyAuthManager.value ?: return

            val authState = authManager.authenticatedOrDefault(
                onSuccess = { it },
                onDefault = { null }
            ) ?: return

            // Only exit if both conditions are met:
            // 1. No MFA token provided AND
            // 2. User has no MFA methods
            if (mfaToken == null && authState.user.mfaMethods.isEmpty()) {
                return
            }

            // Use a stub MFA token if the user has MFA methods but no MFA token.
            val newMfaToken = mfaToken ?: "stub-mfa-token"

            // The reply from setMfaToken isn't inspected; the success line below is logged as soon
            // as the call returns.
            setMfaToken(MfaSetTokenRequestData(access_token = authState.accessToken, mfa_token = newMfaToken))
            printInternalLog("Successfully synced MFA token to iFrame")
        } catch (e: Exception) {
            printErrorLog("Failed to sync MFA token to iframe: ${e.message}")
        }
    }

    override suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>,
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()

        // The root wallet and the delegated wallets are sent in different shapes, both converted
        // from EmbeddedWalletDetails.
        val rootWallet = rootWalletDetails.toRootWalletForDelegation()
        val delegatedWallets = delegatedWalletsDetails.map { it.toDelegatedWallet() }

        val request =
            LanviraIFrameRequest(
                id = requestId,
                event = LanviraEventType.DelegateWallets,
                data =
                    DelegateWalletsRequestData(
                        access_token = accessToken,
                        root_wallet = rootWallet,
                        delegated_wallets = delegatedWallets,
                    ),
            )

        val timeout = 60.seconds

        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<LanviraIFrameSuccessResponse.DelegateWalletsResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    /**
     * Follows the same steps as the per-request methods: offline check, MFA manager lookup, then a
     * timed send. The default timeout is 30 s.
     */
    private suspend inline fun <reified T, reified R : LanviraIFrameSuccessResponse> performRequest(
        request: LanviraIFrameRequest<T>,
        timeout: Duration = 30.seconds,
    ): IFrameResponse<R> {
        // If the device is disconnected, return an error.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        val mfaManager: MfaManager =
            lazyMfaManager?.value ?: run {
                printErrorLog("MFA manager not available for ${request.event} request")
                return IFrameResponse.Error(
                    type = "mfa_manager_not_available",
                    message = "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.withMfaHandling(
            performRequest = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    sendRequestToWebView<R>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isMfaError = { it.isMfaError() },
            onMfaRequired = { error ->
                error
            },
        )
    }

    private fun onWebViewMessageReceived(message: String) {
        scope.launch {
            try {
                printLog("Message from JS: $message")
                val jsonElement = Json.parseToJsonElement(message)
                val jsonObject = jsonElement.jsonObject
                // Replies are matched to requests only by their "id" field. A message without one,
                // or with an unknown id, is logged and dropped, as is any message that fails to
                // parse.
                val responseInfo = jsonObject["id"]?.jsonPrimitive?.contentOrNull
                val sendChannel =
                    requestToStringResponseChannelMap[responseInfo]
                if (sendChannel != null) {
                    // send suspends until the waiting sendRequestToWebView receives, which is why
                    // this runs in a coroutine instead of on the interface thread.
                    sendChannel.send(message)
                } else {
                    printErrorLog("There is no associated request to the id specified in response.")
                }
            } catch (e: Exception) {
                printErrorLog("Response decoding error. $e")
            }
        }
    }

    private fun <T> IFrameResponse<T>.isMfaError(): Boolean {
        // Only error types listed in lanviraPromptForMfaErrorCodes count as MFA errors; a success
        // never does.
        return this is IFrameResponse.Error && lanviraPromptForMfaErrorCodes.contains(this.type)
    }

    private suspend inline fun <reified T : LanviraIFrameSuccessResponse> sendRequestToWebView(
        requestId: String,
        serializedRequest: String,
    ): IFrameResponse<T> {
        // The channel is unbuffered, so the receive below suspends until onWebViewMessageReceived
        // hands over a reply carrying this request id. Nothing here bounds that wait, which is why
        // every caller wraps the call in withTimeoutOrNull.
        val resultChannel = Channel<String>()
        // The channel is registered before the script runs, so a reply that arrives right after
        // postMessage already finds its entry.
        requestToStringResponseChannelMap[requestId] = resultChannel
        // WebView methods must run on the main thread. The reply does not come back through this
        // call but through the JavaScript interface.
        withContext(Dispatchers.Main) {
            // When no WebView exists yet, nothing is posted, and the receive waits until the
            // caller's timeout turns the request into request_timed_out.
            webView?.evaluateJavascript(
                "javascript:postMessage($serializedRequest)",
                null,
            )
        }
        val webViewResponse = resultChannel.receive()
        printLog("Received webview result! $webViewResponse")
        val decodedResult = decodeWebViewMessage<T>(webViewResponse)
        return decodedResult
    }

    private inline fun <reified T : LanviraIFrameSuccessResponse> decodeWebViewMessage(webViewResponse: String): IFrameResponse<T> {
        try {
            // The branch is chosen by a plain substring search of the raw text. Any reply
            // containing "error" anywhere is decoded as LanviraIFrameErrorResponse, and a failed
            // decode in either branch becomes response_not_deserializable.
            if (webViewResponse.contains("error")) {
                val errorResponse =
                    json.decodeFromString<LanviraIFrameErrorResponse>(webViewResponse)
                printErrorLog("Error received in post message! $errorResponse")
                return IFrameResponse.Error(
                    type = errorResponse.error.type,
                    message = errorResponse.error.message,
                )
            } else {
                val response = json.decodeFromString<T>(webViewResponse)
                printLog("Success received in post message! $response")
                return IFrameResponse.Success(response)
            }
        } catch (e: Exception) {
            printErrorLog(
                "We don't support the response type structure in the received message! " +
                    "Message: $webViewResponse.\nError: ${e.message}",
            )
            return IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized",
            )
        }
    }

    /**
     * T is reified so the serializer for the data type can be looked up at runtime. Encoding
     * failures are logged and yield null.
     */
    private inline fun <reified T> stringData(request: LanviraIFrameRequest<T>): String? {
        return try {
            val jsonEncoder =
                json.serializersModule.serializer<T>()
            json.encodeToString(LanviraIFrameRequest.serializer(jsonEncoder), request)
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            return null
        }
    }

    private fun printLog(message: String) {
        if (printLogs) {
            Log.i("LanviraWebView", message)
        }
    }

    private fun printErrorLog(message: String) {
        if (printLogs) {
            Log.e("LanviraWebView", message)
        }
    }

    private fun printInternalLog(message: String) {
        // Internal logs need both an internal app id and logging enabled.
        if (isInternalAppId && printLogs) {
            Log.d("LanviraWebView", "(Internal) $message")
        }
    }

    private companion object {
        const val JS_INTERFACE_NAME = "AndroidProxy"
        /**
         * Evaluated in onPageFinished after every load of the page.
         */
        const val scriptSource = "window.LANVIRA_NATIVE_ANDROID = true;"
    }
}
