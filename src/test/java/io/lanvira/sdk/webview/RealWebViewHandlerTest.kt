/*
 * Tests RealWebViewHandler under Robolectric. The test thread plays the iframe page while each SDK
 * call runs on Dispatchers.IO. The handler gets a fixed network state and an MFA manager that runs
 * each operation once with a null token. playIframe pumps the main looper, reads the last
 * JavaScript the WebView evaluated, pulls out the request JSON and answers it through the
 * registered JavaScript interface. The tests cover a reply matched to its request, an error reply,
 * a request that times out with no reply, and the offline path, which never builds a WebView.
 */
package io.lanvira.sdk.webview

import android.os.Looper
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.NetworkState
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealWebViewHandlerTest {
    /**
     * Reports only the fixed `current` state, and its flows end at once with no emissions, so no
     * network change or restore ever reaches the handler.
     */
    private class FakeNetwork(override val current: NetworkState) : NetworkStateManager {
        override fun observeNetworkChanges(): Flow<NetworkState> = emptyFlow()
        override fun observeNetworkRestored(): Flow<Unit> = emptyFlow()
    }

    /** Runs the operation once with no MFA token, as when the user has none. */
    private object NoMfa : MfaManager {
        override fun setConfig(config: MfaConfig) = Unit
        override suspend fun <T> withMfaHandling(
            operation: suspend (String?) -> T,
            isPromptForMfaError: (T) -> Boolean,
            mapMfaError: (Throwable) -> T,
        ): T = operation(null)
        override fun resumeBlockedActions(mfaError: Throwable?) = Unit
    }

    /**
     * Connected by default. The MFA manager is swapped in after construction, so every MFA-wrapped
     * call runs straight through NoMfa.
     */
    private fun handler(network: NetworkState = NetworkState.Connected) =
        RealWebViewHandler(
            context = RuntimeEnvironment.getApplication(),
            lanviraEnvironment = LanviraEnvironment.Production,
            appId = "app-id",
            appClientId = "client-id",
            logLevel = LanviraLogLevel.NONE,
            networkStateManager = FakeNetwork(network),
        ).apply { lazyMfaManager = lazy { NoMfa } }

    /**
     * Plays the iframe on the main thread until [result] completes: every request dispatched into
     * the WebView is answered through the page's JavaScript interface with [reply] (id, event).
     * Returns the requests seen, as parsed JSON text.
     */
    private fun <T> playIframe(
        handler: RealWebViewHandler,
        result: Deferred<T>,
        reply: (String, String) -> String = { id, event -> """{"id":"$id","event":"$event"}""" },
    ): List<String> {
        val seen = mutableListOf<String>()
        // Holds the exact script object already answered. It is compared by identity (===), so a
        // script still showing as last evaluated on a later loop turn is not answered twice, while
        // a new script with the same text still is.
        var answered: String? = null
        // Caps the loop at 10 s of wall time, so a request that never completes cannot keep the
        // loop spinning.
        val deadline = System.currentTimeMillis() + 10_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            // Runs the main-looper tasks queued so far, so the handler can create its WebView and
            // evaluate scripts before they are read below.
            shadowOf(Looper.getMainLooper()).idle()
            val webView = handler.webView
            val script = webView?.let { shadowOf(it).lastEvaluatedJavascript }
            // Requests come as a message event (window.dispatchEvent) or, for the ready ping, as
            // postMessage.
            val data = when {
                script == null || script === answered -> null
                // For a script containing `{ data: X}));`, X is taken: the text after the first "{
                // data: " and before the last "}));".
                script.contains("{ data: ") -> script.substringAfter("{ data: ").substringBeforeLast("}));")
                // For `javascript:postMessage(X)`, X is taken, cutting at the last ")" so
                // parentheses inside the JSON are kept.
                script.startsWith("javascript:postMessage(") -> script.substringAfter("postMessage(").substringBeforeLast(")")
                else -> null
            }
            // The WebView is null until the handler has built it, and data is null when there is
            // nothing new to answer.
            if (webView != null && data != null) {
                answered = script
                val request = Json.parseToJsonElement(data).jsonObject
                seen += data
                // Calling the bridge directly stands in for the page answering through the
                // interface the handler registered under "AndroidProxy".
                val bridge = shadowOf(webView).getJavascriptInterface("AndroidProxy") as LanviraJavascriptInterface
                bridge.postMessage(
                    reply(request.getValue("id").jsonPrimitive.content, request.getValue("event").jsonPrimitive.content),
                )
            }
            // A short pause lets the IO coroutine move on between looper pumps.
            Thread.sleep(5)
        }
        return seen
    }

    @Test
    fun replyThroughJavascriptInterfaceCompletesTheMatchingRequest() {
        // setMfaToken first sends a ready ping and then the set-token request. The default reply
        // echoes each request's id and event with no error.
        val handler = handler()
        val result = CoroutineScope(Dispatchers.IO).async {
            handler.setMfaToken(MfaSetTokenRequestData(accessToken = "access", mfaToken = "mfa"))
        }

        val seen = playIframe(handler, result)
        val response = runBlocking { result.await() }

        // The ready ping is expected to be the first request sent.
        assertTrue(seen.first().contains("lanvira:iframe:ready"))
        val setToken = Json.parseToJsonElement(seen.last()).jsonObject
        assertEquals("lanvira:mfa:set-token", setToken.getValue("event").jsonPrimitive.content)
        assertEquals("mfa", setToken.getValue("data").jsonObject.getValue("mfaToken").jsonPrimitive.content)
        // The success value's requestId must equal the id of the set-token request, showing that a
        // reply completes the request whose id it carries.
        assertTrue(response is IFrameResponse.Success)
        assertEquals(
            setToken.getValue("id").jsonPrimitive.content,
            (response as IFrameResponse.Success).value.requestId,
        )
    }

    @Test
    fun errorReplyIsMappedToItsTypeAndMessage() {
        val handler = handler()
        val result = CoroutineScope(Dispatchers.IO).async {
            handler.setMfaToken(MfaSetTokenRequestData(accessToken = "access", mfaToken = "mfa"))
        }

        // The ready ping still gets a plain reply, so the handler goes on to send set-token. Only
        // that request gets an error body.
        playIframe(handler, result) { id, event ->
            if (event == "lanvira:iframe:ready") {
                """{"id":"$id","event":"$event"}"""
            } else {
                """{"id":"$id","event":"$event","error":{"type":"missing_or_invalid_mfa","message":"MFA needed"}}"""
            }
        }

        // The error's type and message become the two fields of IFrameResponse.Error.
        assertEquals(IFrameResponse.Error<Any>("missing_or_invalid_mfa", "MFA needed"), runBlocking { result.await() })
    }

    @Test
    fun requestWithoutReplyTimesOut() {
        val handler = handler()
        val request = LanviraIFrameRequest(id = "ping-1", event = LanviraEventType.Ready, data = null as String?)
        val result = CoroutineScope(Dispatchers.IO).async {
            // The ready request lambda is run on its own with a 200 ms timeout. The loop below
            // pumps the looper but never replies, so only the timeout can complete it.
            IFrameReadyRequestLambda(request, handler, 200.milliseconds)(null)
        }

        val deadline = System.currentTimeMillis() + 5_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        // After the 200 ms timeout, the result is this fixed error code and message.
        assertEquals(
            IFrameResponse.Error<LanviraIFrameSuccessResponse.IFrameReadyResponse>(
                "request_timed_out",
                "The lanvira IFrame request timed out.",
            ),
            runBlocking { result.await() },
        )
    }

    @Test
    fun offlineRequestIsNotSent() {
        val handler = handler(NetworkState.Disconnected)

        // Runs on the test thread with no looper pumping: the call must return without any
        // main-thread work.
        val response = runBlocking {
            handler.setMfaToken(MfaSetTokenRequestData(accessToken = "access", mfaToken = "mfa"))
        }

        assertEquals(
            IFrameResponse.Error<Any>("device_not_connected", "The device is not connected to the internet."),
            response,
        )
        // The WebView is still null, so the disconnected check comes before the WebView is
        // created.
        assertEquals(null, handler.webView)
    }
}
