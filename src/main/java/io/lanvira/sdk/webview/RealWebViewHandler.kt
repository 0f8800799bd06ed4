/*
 * Hosts a WebView that loads the wallet iframe page and relays wallet operations to it as JSON
 * messages, each tagged with a fresh request id. A request is posted into the page and the page
 * answers through the AndroidProxy JavaScript interface. onWebViewMessageReceived then routes the
 * reply by id to a waiting Channel, and decodeWebViewMessage turns it into a success or error
 * IFrameResponse. Readiness lives in webViewState: it is cleared whenever a new WebView is built
 * and set when a ping comes back, and network-restore events rebuild an existing WebView and ping
 * again. Every wallet call and ping first checks connectivity and then goes through the
 * MfaManager, so lazyMfaManager must be assigned before any of them can reach the page.
 */
package io.lanvira.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.core.net.toUri
import io.lanvira.BuildKonfig
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.lanviraPromptForMfaErrorCodes
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.wallet.ChainType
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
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
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Keep
@Suppress("ktlint:standard:property-naming")
internal class RealWebViewHandler(
    private val context: Context,
    lanviraEnvironment: LanviraEnvironment,
    appId: String,
    appClientId: String,
    logLevel: LanviraLogLevel,
    private val networkStateManager: NetworkStateManager,
) : WebViewHandler, LanviraConnectivityMonitorDelegate {
    /**
     * The base URL setting's origin when it is set (as for the API); otherwise staging gets its own
     * host and every other environment uses the production host.
     */
    @get:VisibleForTesting val baseUrl =
        System.getProperty(BASE_URL_PROPERTY)?.removeSuffix("api/v1/")?.trimEnd('/') ?: when (lanviraEnvironment) {
            // Reached only when the base URL property is unset. A property value ending in
            // "api/v1/" loses that suffix first and then every trailing slash, so a host followed
            // by "/api/v1/" becomes just the host; in both branches baseUrl itself ends without a
            // slash.
            LanviraEnvironment.Staging -> "https://auth.staging.wallet-host.example"
            else -> "https://auth.wallet-host.example"
        }
    /**
     * All background work of the handler runs here: ready-flag updates, webView assignments, reply
     * routing and the network-restore collector. SupervisorJob keeps one failed child from
     * cancelling the others, and because this is Dispatchers.IO, WebView calls from these
     * coroutines switch to the main dispatcher first, as the code below does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @get:VisibleForTesting val logger: LanviraLogger = RealLanviraLogger(logLevel, appId)
    @get:VisibleForTesting val deviceId = DeviceIDProvider(context, logger).getEmbeddedWalletDeviceId()
    /**
     * baseUrl is joined with a slash, so a trailing slash on it yields a double slash in the
     * path.
     */
    @get:VisibleForTesting val webViewUrl = "$baseUrl/embedded-wallets/hosted-iframe/index.html?appId=$appId&client_id=$appClientId&clientAppVersion=${BuildKonfig.sdkVersion}&isDevelopmentLanviraClient=true&clientName=lanvira-android&embeddedWalletRpEnabledClient=true"

    // Note: We need this convenience variable to avoid nesting the mutex lock in multiple functions (i.e: get and set)
    /**
     * Volatile because the field is written from a scope coroutine and read from the main thread
     * and IO-dispatcher coroutines.
     */
    @Volatile
    private var internalWebView: WebView? = null
    /**
     * Used only by the webView setter, so assignments to internalWebView take turns; it does not
     * guard reads or the WebView's own methods.
     */
    private val recoveryStateMutex = Mutex()
    /**
     * The assignment is launched on scope and applied under recoveryStateMutex, so it lands after
     * the setter returns. Reads go straight to internalWebView without the lock.
     */
    internal var webView: WebView?
        get() = internalWebView
        set(value) {
            scope.launch {
                recoveryStateMutex.withLock {
                    internalWebView = value
                }
            }
        }
    /**
     * Filled by initializePopUpWebView when the chrome client asks for a new window, and destroyed
     * and emptied in disconnectWebView on the main dispatcher; the list itself is not
     * synchronized.
     */
    private val popupWebViews = mutableListOf<WebView>()

    /**
     * The webView property already compiles to a JVM getter named getWebView, so this function
     * needs another JVM name to avoid a clashing signature; Kotlin callers still write
     * getWebView().
     */
    @JvmName("getOrCreateWebView")
    internal fun getWebView(): WebView =
        webView ?: createAndConfigureWebView().apply {
            // Creates, loads and stores a WebView only when none is stored yet; it has to run on
            // the main thread, which ensureWebViewLoaded arranges.
            loadUrl(webViewUrl, getWebViewRequestHeaders())
            webView = this
        }

    /**
     * Reads internalWebView, so it turns true only after a launched setter has applied its value,
     * and false again after disconnectWebView or logout has cleared it.
     */
    override fun isWebViewInitialized(): Boolean = webView != null

    /**
     * Shared ready flag: cleared by setIframeLoaded, by network resets and by disconnectWebView,
     * and set by a matching echo on LanviraJSInterface or by a successful pingReady reply.
     */
    private val webViewState = WebViewState()

    /**
     * Lets only one ping loop run at a time; a caller that waited here finds the flag set by the
     * earlier loop and returns success without pinging.
     */
    private val pingReadyMutex = Mutex()

    private val sendRequestQueue = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * This handler joins the monitor's delegates in initializeWebView and leaves them in
     * disconnectWebView.
     */
    private val connectivityMonitor = LanviraConnectivityMonitor(networkStateManager, scope)
    /**
     * Restores reported by the network state manager: each one reloads the WebView and checks its
     * ready state again.
     */
    private val networkRestoredEvents = networkStateManager.observeNetworkRestored()

    /**
     * ignoreUnknownKeys lets iframe replies carry fields the response classes lack, encodeDefaults
     * writes default-valued request fields instead of dropping them, and explicitNulls = false
     * leaves null properties out of requests and lets absent ones decode as null.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** A reply from the iframe is an error when it has the error shape's top-level "error" key. */
    internal fun isErrorReply(reply: String): Boolean = json.parseToJsonElement(reply).jsonObject.containsKey("error")

    /**
     * Keyed by request id. The request helpers write entries and onWebViewMessageReceived reads
     * them, each from coroutines on scope or the caller's context, so the map is concurrent.
     */
    internal val requestToStringResponseChannelMap: MutableMap<String, Channel<String>> = ConcurrentHashMap()

    private val internalAppIds = listOf("INTERNAL_APP_ID_PLACEHOLDER")
    /**
     * Any log level other than NONE turns on all three print helpers; internal logs additionally
     * need isInternalAppId.
     */
    private val printLogs = logLevel != LanviraLogLevel.NONE
    private val isInternalAppId = internalAppIds.contains(appId)

    /**
     * Holds the pair built by the latest calculateRecoveryStrategy call, which runs just before
     * the strategy is applied in disconnectWebView.
     */
    private var recoveryStrategy: Pair<RecoveryStrategy, Set<ChainType>>? = null

    /**
     * Triggers the loading of the web view content.
     */
    override suspend fun initializeWebView() {
        // Clearing runs in a launched coroutine, so the flag may still read true for a moment
        // after this line.
        setIframeLoaded(false)
        // WebView objects must be created and driven on the main thread; Main.immediate skips the
        // extra dispatch when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            val webView = createAndConfigureWebView()
            webView.loadData("Creating webview.", "text/html", "UTF-8")
            // The header map identifies the SDK client on this load, which replaces the
            // placeholder HTML given to loadData.
            webView.loadUrl(webViewUrl, getWebViewRequestHeaders())
            this@RealWebViewHandler.webView = webView
        }

        connectivityMonitor.addDelegate(this@RealWebViewHandler)
    }

    override suspend fun logout() {
        // Only the main WebView is destroyed and cleared here; unlike disconnectWebView, the ready
        // flag, popup WebViews, connectivity delegate and iframe MFA state are left as they are.
        webView?.let {
            withContext(Dispatchers.Main.immediate) {
                // destroy has to run on the main thread; the reference is cleared afterwards
                // through the asynchronous setter.
                webView?.destroy()
            }
            webView = null
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun createAndConfigureWebView(): WebView =
        WebView(context).apply {
            with(settings) {
                // JavaScript must run for the iframe page and the injected scriptSource, and DOM
                // storage keeps the iframe's state between loads, including the MFA token that
                // disconnectWebView clears.
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = false

                // Compatibility mode lets the page load some insecure subresources that the
                // strictest mixed-content mode would block.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // With multiple windows on, a window the page opens reaches RealWebChromeClient,
                // which builds it through initializePopUpWebView.
                setSupportMultipleWindows(true)
            }
            // The WebView's state stays out of the saved instance state, so a restored screen does
            // not bring back a stale page.
            isSaveEnabled = false
            // A brand-new view has not answered any ping yet.
            setIframeLoaded(false)
            this.webViewClient =
                object : RestrictedWebViewClient(logger) {
                    override fun onPageFinished(
                        view: WebView,
                        url: String,
                    ) {
                        printLog("Page finished loading: $url")

                        // Runs on every finished load, including reloads, so each new page gets
                        // the native flag; the background ping is started after it.
                        view.evaluateJavascript(scriptSource, null)
                        awaitReadyInBackground()
                    }
                }
            webChromeClient = RealWebChromeClient(::initializePopUpWebView)
            // Three interfaces are exposed: this one for request formatting, AndroidProxy for
            // replies and LanviraJSInterface for ping echoes; the page calls them by these names,
            // so renaming one cuts that path.
            addJavascriptInterface(FormatOutgoingRequest(), "jsLanviraPrivacyMessageManagerX")
            intercomSetup(logger)
            addPingJavascriptInterface()
        }

    /**
     * The page calls back through LanviraJavascriptInterface under JS_INTERFACE_NAME. The callback
     * runs off the main thread, and onWebViewMessageReceived moves the work onto scope.
     */
    private fun WebView.intercomSetup(logger: LanviraLogger) {
        addJavascriptInterface(
            LanviraJavascriptInterface { message ->
                onWebViewMessageReceived(message)
            },
            JS_INTERFACE_NAME,
        )
        logger.internal("Webview message interface $JS_INTERFACE_NAME added.")
    }

    private fun WebView.addPingJavascriptInterface() {
        addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(expectedMessage: String, actualMessage: String) {
                // Ready is set only when the echoed ping matches. setReady suspends, so it is
                // launched on scope rather than awaited on the JavaScript bridge thread.
                if (expectedMessage == actualMessage) {
                    scope.launch {
                        webViewState.setReady(true)
                    }
                    printLog("Retrieved ping back from Webview instance.")
                } else {
                    // A mismatched echo is only logged and leaves the ready flag unchanged.
                    printErrorLog("Unexpected Ping message from webview: %s.".format(actualMessage))
                }
            }
        }, "LanviraJSInterface")
    }

    /**
     * A freshly created WebView has not loaded the iframe yet, so it is not ready; the flag is
     * cleared on scope because setReady suspends.
     */
    private fun setIframeLoaded(loaded: Boolean) {
        scope.launch {
            webViewState.setReady(loaded)
        }
    }

    /**
     * Sent with every load of the iframe page, naming this client and its SDK version.
     */
    private fun getWebViewRequestHeaders(): Map<String, String> =
        mapOf("lanvira-client" to "android:${BuildKonfig.sdkVersion}")

    /**
     * Creates the WebView for a window the page opens (setSupportMultipleWindows is on). It is
     * kept in popupWebViews so disconnectWebView destroys it with the main WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initializePopUpWebView(): WebView =
        WebView(context).apply {
            // Popups get JavaScript and DOM storage but none of the bridge interfaces, so a popup
            // page has no way to call back into this handler.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            isSaveEnabled = false
            popupWebViews.add(this)
        }

    override suspend fun disconnectWebView() {
        // Nothing happens unless the iframe has reported ready and a view is stored: a view that
        // never became ready is neither cleared of MFA state nor destroyed here.
        if (webViewState.isReady() && webView != null) {
            printLog("Disconnecting WebView.")
            // Applies the strategy to the wallet chain set and runs the block it returns; this
            // happens while the WebView still exists, because the MFA clear is itself a request to
            // the iframe page.
            with(calculateRecoveryStrategy()) {
                first(second)()
            }
            // Cleared before the views go away so a later awaitReady pings the next WebView
            // instead of trusting the old flag.
            webViewState.setReady(false)
            connectivityMonitor.removeDelegate(this@RealWebViewHandler)
            withContext(Dispatchers.Main.immediate) {
                webView?.destroy()
                // Popups are destroyed together with the main view, and the list is emptied so
                // none is destroyed twice.
                popupWebViews.forEach { it.destroy() }
                popupWebViews.clear()
            }
            // Cleared last, through the asynchronous setter; once it reads null,
            // ensureWebViewLoaded builds a new view.
            webView = null
        }
    }

    /**
     * The iframe keeps the user's MFA token in its DOM storage, which outlives the WebView. For a
     * user with embedded wallets the token is cleared before the WebView goes away; the next
     * request syncs it again through syncMfaTokenToIframe. The chains are the user's wallet chains.
     */
    private fun calculateRecoveryStrategy(): Pair<RecoveryStrategy, Set<ChainType>> {
        // The session is null when the auth manager is unassigned or the user is not
        // authenticated; both cases lead to the logging-only branch below.
        val session = lazyInternalAuthManager?.value?.authenticatedOrDefault(
            onAuthenticated = { it },
            default = { null },
        )
        // Each embedded Ethereum or Solana account adds its chain and every other account is
        // dropped; two Ethereum accounts and one Solana account give {Ethereum, Solana}, and a
        // user with no embedded accounts gives an empty set.
        val chainTypes = session?.user?.linkedAccounts.orEmpty().mapNotNull {
            when (it) {
                is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> ChainType.Ethereum
                is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> ChainType.Solana
                else -> null
            }
        }.toSet()
        val strategy = RecoveryStrategy { chains ->
            {
                // A missing session or an empty chain set skips the clear, so no request is sent
                // for users without embedded wallets.
                if (session == null || chains.isEmpty()) {
                    printInternalLog("No embedded wallet in the iframe, nothing to clear before disconnecting.")
                } else {
                    printInternalLog("Clearing iframe MFA state for $chains wallets before disconnecting.")
                    // The reply of clearMfa is not read; disconnecting goes on whatever it
                    // returns.
                    clearMfa(ClearMfaRequestData(session.user.id))
                }
            }
        }
        return (strategy to chainTypes).also { recoveryStrategy = it }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block has to
     * stay below scope, webViewState, networkRestoredEvents and the log flags, which its calls
     * use.
     */
    init {
        if (isInternalAppId) {
            // This switch is static, so it enables content debugging for every WebView in the
            // process, not only this handler's.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        subscribeToWebViewReady()
        subscribeToNetworkUpdates()
    }

    private fun subscribeToWebViewReady() {
        scope.launch {
            // Suspends until the flag is first set, logs once and ends; later ready transitions
            // are not logged by this coroutine.
            webViewState.awaitReady()
            printLog("Webview is ready!")
        }
    }

    private fun subscribeToNetworkUpdates() {
        scope.launch {
            // collectLatest cancels the handling of the previous restore, including its ready
            // wait, as soon as a new restore arrives.
            networkRestoredEvents.collectLatest {
                // With no view yet, awaitReady below creates one through ensureWebViewLoaded.
                if (webView == null) {
                    printInternalLog("Network restored but webview not yet loaded, loading it with the ready check.")
                } else {
                    printLog("Network restored, resetting webview.")
                    // Cleared before the swap so awaitReady below pings the new page instead of
                    // returning at once on the old flag.
                    webViewState.setReady(false)
                    withContext(Dispatchers.Main.immediate) {
                        val webView = createAndConfigureWebView()
                        webView.loadUrl(webViewUrl)
                        this@RealWebViewHandler.webView = webView
                    }
                }
                // Once the device is back online, load the webview and check its ready state again.
                awaitReady()
            }
        }
    }

    // Pings the iframe for its ready state in a background coroutine, until it responds or the ping times out.
    private fun awaitReadyInBackground() {
        printLog("Preemptively checking webview ready state")
        // When the device is known to be offline no ping starts; the network-restore collector
        // starts one later.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            printLog("No network, cancelling webview ready state check.")
            return
        }

        scope.launch {
            // Launched so the page-finished callback on the main thread does not wait for the ping
            // loop.
            awaitReady()
        }
    }

    override suspend fun ensureWebViewLoaded() {
        // Returns as soon as a view is stored, ready or not.
        if (webView != null) return

        // Offline, no view is built; subscribeToNetworkUpdates loads one on the next restore.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            printInternalLog("No network, not loading webview until network is restored.")
            return
        }

        // getWebView creates the WebView, which has to happen on the main thread.
        withContext(Dispatchers.Main.immediate) {
            getWebView()
        }
    }

    /**
     * Returns success at once when the flag is set; otherwise it pings under pingReadyMutex.
     * Offline, each pingReady returns device_not_connected immediately, so the loop repeats until
     * the 15-second limit and the result is a failure.
     */
    internal suspend fun awaitReady(): Result<Unit> {
        // Ensure the webview is loaded before pinging ready. This will no-op if the webview is already loaded.
        ensureWebViewLoaded()

        pingReadyMutex.withLock {
            if (webViewState.isReady()) {
                return Result.success(Unit)
            }

            // A failure is only logged here; the Result itself goes back to the caller.
            return pingReadyUntilSuccessfulOrTimedOut().also {
                if (it.isSuccess) printLog("Webview is ready.")
                it.exceptionOrNull()?.let { e -> printLog("Webview ready check failed: ${e.message}") }
            }
        }
    }

    /**
     * Each ping waits up to 150 ms for a reply, so a page that never answers gets about 100 pings
     * within the 15-second limit before the TimeoutCancellationException becomes a failure.
     */
    private suspend fun pingReadyUntilSuccessfulOrTimedOut(timeout: Duration = 15.seconds): Result<Unit> {
        try {
            return withTimeout(timeout) {
                while (true) {
                    // Checked every round so an echo on LanviraJSInterface, which sets the flag
                    // outside this loop, also ends it.
                    if (webViewState.isReady()) {
                        return@withTimeout Result.success(Unit)
                    }

                    val response = pingReady()

                    when (response) {
                        is IFrameResponse.Success -> {
                            webViewState.setReady(true)
                            return@withTimeout Result.success(Unit)
                        }

                        else -> {
                            // Error replies, including request_timed_out and device_not_connected,
                            // just start another round while the coroutine is active.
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
        } catch (e: TimeoutCancellationException) {
            // Only the timeout becomes a failure result; any other cancellation still propagates
            // to the caller.
            printLog("Ping ready cancelled with exception: ${e.message}")
            return Result.failure(e)
        }
    }

    private suspend fun pingReady(): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        // The Ready event carries no data, so its data type is String? and, with explicitNulls
        // off, the field is left out of the JSON.
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Ready,
                data = null as String?,
            )
        // Kept short because pingReadyUntilSuccessfulOrTimedOut retries many times within its own
        // limit.
        val timeout = 150.milliseconds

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

        // The ping goes through the same MFA wrapper as wallet requests; a failed MFA prompt maps
        // to mfa_prompt_error.
        return mfaManager.withMfaHandling(
            operation = {
                val serializedRequest = stringData(request).orEmpty()
                withTimeoutOrNull(timeout) {
                    // After 150 ms without a reply withTimeoutOrNull yields null, which becomes
                    // request_timed_out; the operation ignores the MFA token it is given.
                    sendRequestToWebView<LanviraIFrameSuccessResponse.IFrameReadyResponse>(request.id, serializedRequest)
                } ?: IFrameResponse.Error(
                    type = "request_timed_out",
                    message = "The iFrame request timed out.",
                )
            },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = IFrameReadyErrorMapper,
        )
    }

    /**
     * The request methods below share one order: build the request with a fresh lowercase UUID as
     * its reply id, return device_not_connected when offline, return mfa_manager_not_available
     * when lazyMfaManager is unassigned, and otherwise hand the send to
     * MfaManager.withMfaHandling. This one allows 60 seconds, passed on as 60000 ms, and forwards
     * an existing Solana address that may be null.
     */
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

        // The operation receives the MFA token from the manager, and isMfaError decides which
        // replies count as MFA prompts.
        return mfaManager.withMfaHandling(
            operation = { mfaToken -> ethereumWalletRequest(mfaToken, request, timeout.inWholeMilliseconds) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = EthereumMfaErrorMapper,
        )
    }

    /**
     * Same flow with 60 seconds; all five arguments go unchanged into
     * CreateAdditionalWalletRequestData.
     */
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
            operation = { mfaToken -> sendRequestWithTimeout(mfaToken, request, timeout.inWholeMilliseconds) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = MfaPromptErrorHandler,
        )
    }

    /**
     * Mirror of createEthereumWallet for Solana, forwarding an existing Ethereum address that may
     * be null and using SolanaMfaErrorMapper.
     */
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
            operation = { mfaToken -> solanaWalletRequest(mfaToken, request, timeout.inWholeMilliseconds) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = SolanaMfaErrorMapper,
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
        // Logged before the offline check, so it appears even when the call returns
        // device_not_connected.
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
            operation = { mfaToken -> ConnectWalletRequestWithTimeout(request, this, timeout.inWholeMilliseconds)(mfaToken) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = connectWalletMfaErrorMapper,
        )
    }

    override suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
        // Only the entropy id and its verifier are taken from the wallet details; the rest of
        // embeddedWalletDetails is not sent.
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
        // The Duration itself, not milliseconds, is passed to sendRecoverWalletRequest.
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
            operation = { mfaToken -> sendRecoverWalletRequest(request, timeout, mfaToken) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = MfaPromptErrorMapper(),
        )
    }

    override suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        // Only the method and params of the RPC request are copied into the body sent to the
        // iframe.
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

        // WalletRpcRequestLambda takes the Duration itself and serves directly as the operation.
        return mfaManager.withMfaHandling(
            operation = WalletRpcRequestLambda(iFrameRequest, this, timeout),
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = WalletRpcErrorMapper,
        )
    }

    /**
     * Returns a Result instead of an IFrameResponse: offline gives an Error that becomes a failure
     * with its message, a missing MFA manager returns a failure at once, and success is unwrapped
     * to the signature.
     */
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
                        // This return leaves the whole method from inside the if-expression,
                        // skipping the conversion below.
                        return Result.failure(
                            EmbeddedWalletException("MFA manager is not initialized. This should never happen."),
                        )
                    }

                mfaManager.withMfaHandling(
                    operation = { mfaToken -> SendRequestWithTimeout(request, this, timeout.inWholeMilliseconds)(mfaToken) },
                    isPromptForMfaError = { it.isMfaError() },
                    mapMfaError = MfaPromptErrorMapper(),
                )
            }

        // Success reads the signature from value.data.response.data; an Error keeps only its
        // message, so its type is not carried into the failure.
        return when (webResponse) {
            is IFrameResponse.Success<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> -> {
                val solanaResponse =
                    SolanaSignMessageResponse(webResponse.value.data.response.data.signature)
                Result.success(solanaResponse)
            }
            is IFrameResponse.Error -> Result.failure(EmbeddedWalletException(webResponse.message))
        }
    }

    /**
     * Same shape as solanaSignMessageRpc, but the request carries the transaction bytes and
     * success yields the signed transaction.
     */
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
                    operation = { mfaToken -> SolanaSignRequestWithTimeout(request, this, timeout.inWholeMilliseconds)(mfaToken) },
                    isPromptForMfaError = { it.isMfaError() },
                    mapMfaError = solanaSignMfaErrorMapper,
                )
            }

        return when (webResponse) {
            is IFrameResponse.Success<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> -> {
                val solanaResponse =
                    SolanaSignTransactionResponse(webResponse.value.data.response.data.signedTransaction)
                Result.success(solanaResponse)
            }
            is IFrameResponse.Error -> Result.failure(EmbeddedWalletException(webResponse.message))
        }
    }

    /**
     * Sends the access token and message bytes as a UserSign event, allowing 60 seconds.
     */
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
            operation = { mfaToken -> UserSignerSignRequestHandler(request, this, timeout.inWholeMilliseconds)(mfaToken) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = UserSignerSignErrorMapper(),
        )
    }

    /**
     * The token reaches the iframe through the same MFA wrapper as wallet requests;
     * syncMfaTokenToIframe calls this.
     */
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
            operation = { mfaToken -> SetMfaTokenRequestHandler(request, this, timeout.inWholeMilliseconds)(mfaToken) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = SetMfaTokenErrorMapper(),
        )
    }

    /**
     * Called by the disconnect recovery strategy with the user's id, allowing 30 seconds.
     */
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
            operation = { mfaToken -> sendRequestWithTimeout<ClearMfaRequestData, LanviraIFrameSuccessResponse.ClearMfaResponse>(request, timeout.inWholeMilliseconds, mfaToken) },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = ClearMfaErrorMapper(),
        )
    }

    /**
     * Assigned from outside after construction; Lazy defers building the manager until a request
     * first reads value. While this is null, each request and ping returns an MFA-manager error,
     * or a failure for the Solana calls.
     */
    internal var lazyMfaManager: Lazy<MfaManager>? = null
    /**
     * Read by calculateRecoveryStrategy and syncMfaTokenToIframe; while null, the first finds no
     * session and the second sends nothing.
     */
    internal var lazyInternalAuthManager: Lazy<InternalAuthManager>? = null

    // Sends the MFA token to the iFrame. Without a token, a stub token is sent if the user has MFA methods;
    //  otherwise nothing is sent.
    internal suspend fun syncMfaTokenToIframe(mfaToken: String?) {
        try {
            printInternalLog("Attempting to sync MFA token to iFrame")

            // Returns quietly when no auth manager is assigned or the user is not authenticated.
            val lazyAuthManager = this@RealWebViewHandler.lazyInternalAuthManager ?: return
            val authManager = lazyAuthManager.value ?: return

            val authState = authManager.authenticatedOrDefault(
                onAuthenticated = { it },
                default = { null }
            ) ?: return

            // Only exit if both conditions are met:
            // 1. No MFA token provided AND
            // 2. User has no MFA methods
            if (mfaToken == null && authState.user.mfaMethods.isEmpty()) {
                return
            }

            // Use a stub MFA token if the user has MFA methods but no MFA token.
            val newMfaToken = mfaToken ?: "stub-mfa-token"

            // The user's current access token travels with the MFA token; the IFrameResponse from
            // setMfaToken is not inspected here.
            setMfaToken(MfaSetTokenRequestData(accessToken = authState.accessToken, mfaToken = newMfaToken))
            printInternalLog("Successfully synced MFA token to iFrame")
        } catch (e: Exception) {
            printErrorLog("Failed to sync MFA token to iframe: ${e.message}")
        }
    }

    /**
     * The root wallet keeps its address, chain type and imported flag, and each delegated wallet
     * its address, chain type and HD index, through the helpers in RealWebViewHandlerHelpers.
     */
    override suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>,
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()

        val rootWallet = rootWalletDetails.toRootWalletForDelegation()
        val delegatedWallets = delegatedWalletsDetails.map { it.toDelegatedWallet() }

        val request =
            LanviraIFrameRequest(
                id = requestId,
                event = LanviraEventType.DelegateWallets,
                data =
                    DelegateWalletsRequestData(
                        accessToken = accessToken,
                        rootWallet = rootWallet,
                        delegatedWallets = delegatedWallets,
                    ),
            )

        // 60 seconds, handed to TimedIFrameRequest as a Duration.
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
            operation = TimedIFrameRequest(request, this, timeout),
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = MfaPromptErrorMapper(),
        )
    }

    /**
     * Called on the JavaScript bridge thread; the work moves onto scope so the bridge call returns
     * at once.
     */
    private fun onWebViewMessageReceived(message: String) {
        scope.launch {
            try {
                printLog("Message from JS: $message")
                // A message that is not a JSON object, or has no id, ends in the catch block:
                // jsonObject throws for other shapes, and ConcurrentHashMap rejects a null key.
                val jsonElement = Json.parseToJsonElement(message)
                val jsonObject = jsonElement.jsonObject
                val responseId = jsonObject["id"]?.jsonPrimitive?.contentOrNull
                val sendChannel =
                    requestToStringResponseChannelMap[responseId]
                if (sendChannel != null) {
                    // Channel() is a rendezvous channel, so send suspends until the waiting
                    // sendRequestToWebView receives; the launched coroutine keeps that wait off
                    // the bridge thread.
                    sendChannel.send(message)
                } else {
                    // A reply whose id has no registered channel is dropped after this log.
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

    /**
     * Registers the channel before the script is posted, so a reply that arrives quickly already
     * finds its entry. Reified T lets decodeWebViewMessage pick the serializer for the expected
     * success type.
     */
    private suspend inline fun <reified T : LanviraIFrameSuccessResponse> sendRequestToWebView(
        requestId: String,
        serializedRequest: String,
    ): IFrameResponse<T> {
        val resultChannel = Channel<String>()
        requestToStringResponseChannelMap[requestId] = resultChannel
        withContext(Dispatchers.Main) {
            // With no stored WebView nothing is posted, and receive below ends only through the
            // caller's timeout or cancellation.
            webView?.evaluateJavascript(
                "javascript:postMessage($serializedRequest)",
                null,
            )
        }
        // Has no limit of its own; pingReady bounds it with withTimeoutOrNull.
        val webViewResponse = resultChannel.receive()
        printLog("Received webview result! $webViewResponse")
        return decodeWebViewMessage<T>(webViewResponse)
    }

    /**
     * For example, a reply with "error" holding type "t" and message "m" becomes Error("t", "m");
     * a reply without "error" is decoded as T, and text that is not a JSON object fails in
     * isErrorReply and becomes response_not_deserializable.
     */
    private inline fun <reified T : LanviraIFrameSuccessResponse> decodeWebViewMessage(webViewResponse: String): IFrameResponse<T> {
        try {
            // The branch is chosen by the reply's top-level keys. Any reply
            // with an "error" key is decoded as LanviraIFrameErrorResponse, and a failed
            // decode in either branch becomes response_not_deserializable.
            if (isErrorReply(webViewResponse)) {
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
     * T is reified so the serializer for the data type can be looked up at run time; an encoding
     * error gives null, which pingReady turns into an empty string.
     */
    private inline fun <reified T> stringData(request: LanviraIFrameRequest<T>): String? {
        return try {
            val dataSerializer =
                json.serializersModule.serializer<T>()
            json.encodeToString(LanviraIFrameRequest.serializer(dataSerializer), request)
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            return null
        }
    }

    /**
     * Dispatches serializedRequest into the page; the reply comes back through the JavaScript
     * interface, not through this call.
     */
    internal suspend fun sendRequestToWebView(serializedRequest: String) {
        // Main.immediate because evaluateJavascript must run on the main thread; the JSON is
        // inlined as the event's data literal, so the page's message listeners see it as a window
        // message.
        withContext(Dispatchers.Main.immediate) {
            val script = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
            printInternalLog("Dispatching event: $script")
            // The callback gets only the script's return value, which is logged; nothing here
            // waits for the iframe's answer.
            webView?.evaluateJavascript(script) { receivedValue ->
                printLog("Performed lanvira i frame request received value: $receivedValue")
            }
        }
    }

    internal fun printLog(message: String) {
        if (printLogs) {
            Log.i("LanviraWebView", message)
        }
    }

    internal fun printErrorLog(message: String) {
        if (printLogs) {
            Log.e("LanviraWebView", message)
        }
    }

    /**
     * Internal logs need both an app id from internalAppIds and a log level other than NONE.
     */
    internal fun printInternalLog(message: String) {
        if (isInternalAppId && printLogs) {
            Log.d("LanviraWebView", "(Internal) $message")
        }
    }

    /**
     * Reads the appId query parameter back out of webViewUrl, decoded by Uri; an absent parameter
     * gives an empty string.
     */
    @JavascriptInterface
    fun getCurrentAppId(): String = webViewUrl.toUri().getQueryParameter("appId").orEmpty()

    @JavascriptInterface
    fun getLanviraMode(): String = LANVIRA_MODE

    /**
     * Lets the page read the app id and the wallet mode it puts on the requests it sends out.
     */
    inner class FormatOutgoingRequest {
        @JavascriptInterface
        fun getCurrentAppId(): String = this@RealWebViewHandler.getCurrentAppId()

        @JavascriptInterface
        fun getLanviraMode(): String = this@RealWebViewHandler.getLanviraMode()
    }

    /**
     * JS_INTERFACE_NAME is the window property the page calls with replies, and scriptSource runs
     * after every page load to set the native flag.
     */
    private companion object {
        const val JS_INTERFACE_NAME = "AndroidProxy"
        const val scriptSource = "window.LANVIRA_NATIVE_ANDROID = true;"
    }
}
