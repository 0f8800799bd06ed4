package io.lanvira.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import androidx.core.net.toUri
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class RealWebViewHandler(
    context: Context,
    @get:VisibleForTesting val prodBaseURl: String,
    appId: String,
    private val lanviraConfig: LanviraConfig,
    private val getAccessToken: () -> String?,
    private val onMfaRequired: suspend (LanviraWebViewMfaErrorData) -> Result<String>,
    private val recoverMfaSessionTokens: suspend () -> Result<Unit>,
) : WebViewHandler, LanviraConnectivityMonitorDelegate {

    @get:VisibleForTesting val logger: Logger = LanviraImpl.lanviraLogger
    @get:VisibleForTesting val deviceId = DeviceIDProvider(context, logger).getEmbeddedWalletDeviceId()
    private val webViewState = WebViewState()
    /**
     * prodBaseURl is joined with a slash, so a trailing slash on it yields a double slash in the
     * path.
     */
    @get:VisibleForTesting val webViewUrl = "$prodBaseURl/embedded-wallets/hosted-iframe/index.html?appId=$appId&clientAppVersion=${BuildConfig.LANVIRA_ANDROID_VERSION}&isDevelopmentLanviraClient=true&clientName=lanvira-android&embeddedWalletRpEnabledClient=true"
    private val sendRequestQueue = ConcurrentLinkedQueue<() -> Unit>()
    private val connectivityMonitor = LanviraConnectivityMonitor(context, this)
    /**
     * Unknown keys from the iframe are ignored, default values are always written, and null
     * properties are omitted when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private var recoveryStrategy: Pair<RecoveryStrategy, Set<ChainType>>? = null

    // Note: We need this convenience variable to avoid nesting the mutex lock in multiple functions (i.e: get and set)
    private var internalWebView: WebView? = null
    /**
     * The assignment is launched on coroutineScope and applied under recoveryStateMutex, so it
     * lands after the setter returns. Reads go straight to internalWebView without the lock.
     */
    private var webView: WebView?
        get() = internalWebView
        set(value) {
            coroutineScope.launch {
                recoveryStateMutex.withLock {
                    internalWebView = value
                }
            }
        }
    private val popupWebViews = mutableListOf<WebView>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Triggers the loading of the web view content.
     */
    override suspend fun initializeWebView() {
        setIframeLoaded(false)
        // WebView creation and loading stay on the main thread, as WebView requires.
        withContext(Dispatchers.Main.immediate) {
            val webView = createAndConfigureWebView()
            webView.loadData("Creating webview.", "text/html", "UTF-8")
            webView.loadUrl(webViewUrl, getWebViewRequestHeaders())
            this@RealWebViewHandler.webView = webView
        }

        connectivityMonitor.addDelegate(this@RealWebViewHandler)
    }

    override suspend fun logout() {
        webView?.let {
            withContext(Dispatchers.Main.immediate) {
                webView?.destroy()
            }
            webView = null
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createAndConfigureWebView() = WebView(getContext()).apply {
        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false

            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportMultipleWindows(true)
        }
        // Android will not save or restore this view's state across recreation.
        isSaveEnabled = false
        setIframeLoaded(false)
        webViewClient = RestrictedWebViewClient(logger)
        webChromeClient = RealWebChromeClient(::initializePopUpWebView)
        addJavascriptInterface(FormatOutgoingRequest(), "jsLanviraPrivacyMessageManagerX")
        intercomSetup(logger)
        addPingJavascriptInterface()
    }

    private fun WebView.addPingJavascriptInterface() {
        addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(expectedMessage: String, actualMessage: String) {
                // Ready is set only when the echoed ping matches. setReady suspends, so it is
                // launched on coroutineScope rather than awaited on the JavaScript bridge thread.
                if (expectedMessage == actualMessage) {
                    coroutineScope.launch {
                        webViewState.setReady(true)
                    }
                    printLog("Retrieved ping back from Webview instance.")
                } else {
                    printErrorLog("Unexpected Ping message from webview: %s.".format(actualMessage))
                }
            }
        }, "LanviraJSInterface")
    }

    override suspend fun disconnectWebView() {
        // Nothing happens unless the iframe is ready and a WebView exists, so the recovery
        // strategy never runs without a live WebView.
        if (webViewState.isReady && webView != null) {
            printLog("Disconnecting WebView.")
            // This runs before ready is cleared and the views are destroyed, while the iframe is
            // still attached.
            with(calculateRecoveryStrategy()) {
                first(second)()
            }
            webViewState.setReady(false)
            connectivityMonitor.removeDelegate(this@RealWebViewHandler)
            // The main WebView and every popup are destroyed together. The popup list is emptied
            // so none is destroyed twice.
            withContext(Dispatchers.Main.immediate) {
                webView?.destroy()
                popupWebViews.forEach { it.destroy() }
                popupWebViews.clear()
            }
            webView = null
        }
    }

    /**
     * withMfaRetry gets three things: the request body, which receives the MFA token; a check that
     * marks a response as an MFA error; and a mapping from a failed MFA prompt to
     * mfa_prompt_error.
     */
    private suspend inline fun <reified T, R> performRequest(
        request: LanviraIFrameRequest<T>,
        timeout: Long,
    ): IFrameResponse<R> = withMfaRetry(
        performIFrameRequest@{ mfaToken: String ->
            if (request.event != LanviraEventType.Ready) {
                // Every event except Ready waits for the ready state. If that wait fails, the
                // request is never sent.
                awaitReady().onFailure {
                    printErrorLog("Webview ready state failure while performing ${request.event} request.")
                    return@performIFrameRequest IFrameResponse.Error(
                        "ready_request_timed_out",
                        "The lanvira ready request timed out."
                    )
                }
            }

            // Encoding failures become a request_not_serializable error instead of propagating.
            val serializedRequest = try {
                json.encodeToString(request)
            } catch (e: Exception) {
                printErrorLog("Error encoding iframe request: $e")
                null
            }

            if (serializedRequest == null) {
                printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
                return@performIFrameRequest IFrameResponse.Error(
                    "request_not_serializable",
                    "The lanvira IFrame request type is not serializable."
                )
            }

            // MFA management requests and the ready ping don't need the MFA token synced first
            if (request.event != LanviraEventType.SetMfaToken &&
                request.event != LanviraEventType.ClearMfa &&
                request.event != LanviraEventType.Ready
            ) {
                syncMfaTokenToIframe(mfaToken)
            }

            // withTimeout throws TimeoutCancellationException, which is a CancellationException.
            // An expired timeout, in milliseconds, therefore becomes request_timed_out.
            try {
                withTimeout(timeout) {
                    sendRequestAndAwaitResponse(request, serializedRequest)
                }
            } catch (e: CancellationException) {
                IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
            }
        },
        { response -> isMfaError(response) },
        { error ->
            IFrameResponse.Error(
                "mfa_prompt_error",
                error.message ?: "Something went wrong when prompting the user to MFA."
            )
        },
    )

    private suspend fun sendRequestToWebView(serializedRequest: String) {
        withContext(Dispatchers.Main.immediate) {
            // The JSON is inlined as an object literal and delivered as a message event on the
            // page's window. With no WebView, nothing is sent.
            val script = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
            printInternalLog("Dispatching event: $script")
            webView?.evaluateJavascript(script) { receivedValue ->
                printLog("Performed lanvira i frame request received value: $receivedValue")
            }
        }
    }

    private fun subscribeToNetworkUpdates() {
        coroutineScope.launch {
            // collectLatest cancels handling of an earlier restore when a newer one arrives.
            networkRestoredEvents.collectLatest {
                if (webView == null) {
                    printInternalLog("Network restored but webview not yet needed, skipping reload.")
                    return@collectLatest
                }
                printLog("Network restored, resetting webview.")
                // Ready is cleared first so requests wait for the new instance's ping.
                webViewState.setReady(false)
                withContext(Dispatchers.Main.immediate) {
                    val webView = createAndConfigureWebView()
                    webView.loadUrl(webViewUrl)
                    this@RealWebViewHandler.webView = webView
                }
            }
        }
    }

    /**
     * Verbose lines go only to the internal sink; debug and error lines go to both.
     */
    private fun printInternalLog(message: String) =
        logger.v(external = false, internal = true, message)

    private fun printLog(message: String) = logger.d(external = true, internal = true, message)

    private fun printErrorLog(message: String) = logger.e(external = true, internal = true, message)

    @JavascriptInterface
    fun getCurrentAppId(): String = webViewUrl.toUri().getQueryParameter("appId").orEmpty()

    @JavascriptInterface
    fun getLanviraMode(): String = LANVIRA_MODE

}
