package com.evnonia.remit

import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session, e-mail, SMS and custom-auth jobs, through the plug-in, against the sign-in service stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    /**
     * JUnit makes a new instance per test, so this logout runs before each one; the first access
     * to dart also runs the lazy app start.
     */
    init {
        dart.call("logout", null)
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(method, mapOf(*args))

    private fun sendAndUse(send: String, use: String, key: String, value: String) =
        call(send, key to value).also { assertEquals("success true", it) }
            .let { call(use, key to value, "code" to standIn.lastCode(value)) }

    @Test
    fun emailJob() {
        call("emailSendCode", "email" to "ann@example.com")
        // A wrong code gives the mapped error, and the real code below still works after it.
        assertEquals("error LOGIN_ERROR: Invalid code", call("emailLoginWithCode", "email" to "ann@example.com", "code" to "000000"))
        assertTrue(sendAndUse("emailSendCode", "emailLoginWithCode", "email", "ann@example.com").contains("\"emailAddress\":\"ann@example.com\""))
        assertTrue(sendAndUse("emailSendCode", "emailLinkWithCode", "email", "ann2@example.com").contains("ann2@example.com"))
        // The update job answers only true, so the new address is checked later in the unlink
        // reply.
        assertEquals("success true", sendAndUse("emailSendCode", "emailUpdateWithCode", "email", "ann3@example.com"))
        val user = call("emailUnlink", "email" to "ann2@example.com")
        // After unlinking ann2, the user still carries ann3 from the update.
        assertTrue(user.contains("ann3@example.com") && !user.contains("ann2@example.com"))
    }

    @Test
    fun smsJob() {
        assertTrue(sendAndUse("smsSendCode", "smsLoginWithCode", "phoneNumber", "+15555550101").contains("\"phoneNumber\":\"+15555550101\""))
        assertTrue(sendAndUse("smsSendCode", "smsLinkWithCode", "phoneNumber", "+15555550102").contains("+15555550102"))
        assertEquals("success true", sendAndUse("smsSendCode", "smsUpdateWithCode", "phoneNumber", "+15555550103"))
        val user = call("smsUnlink", "phoneNumber" to "+15555550102")
        assertTrue(user.contains("+15555550103") && !user.contains("+15555550102"))
    }

    @Test
    fun customAuthJob() {
        // The reply's customUserId must equal the token DartSide answers to getCustomAuthToken.
        val user = dart.call("loginWithCustomAccessToken", null)
        assertTrue(user, user.contains("\"customUserId\":\"custom-user-7\""))
        assertTrue(printed.contains("getCustomAuthToken (answered the token)"))
    }

    @Test
    fun sessionJobRefreshesTheShortLivedAccessTokenAndEndsWithLogout() {
        // awaitReady answers null once the SDK is ready, so the calls below do not race its start.
        assertEquals("success null", dart.call("awaitReady", null))
        val user = sendAndUse("smsSendCode", "smsLoginWithCode", "phoneNumber", "+15555550109")
        assertTrue(printed.toString(), printed.any { it.startsWith("authState {\"type\":\"Authenticated\"") })
        assertEquals(user, dart.call("getUser", null))
        // The comparison stops at "identityToken", so any fields from it onward may differ after
        // the refresh.
        assertEquals(user.substringBefore("\"identityToken\""), dart.call("refreshUser", null).substringBefore("\"identityToken\""))
        // Tokens live 30 s and count as expired 60 s early: each read refreshes the session.
        val first = dart.call("getAccessToken", null)
        assertNotEquals(first, dart.call("getAccessToken", null))
        assertTrue(standIn.requestLog.contains("POST /api/v1/sessions"))
        assertEquals("success true", dart.call("logout", null))
        assertEquals("success {\"type\":\"Unauthenticated\"}", dart.call("getAuthState", null))
        assertEquals("error USER_NOT_FOUND: User is not authenticated", dart.call("getUser", null))
    }

    @Test
    fun authStatesReachDartOnceAfterItListensAgain() {
        // Counting from the saved size keeps earlier tests' events out: one login must give
        // exactly one Authenticated event, even after the cancel and re-listen.
        dart.listenAgain()
        val seen = printed.size
        sendAndUse("smsSendCode", "smsLoginWithCode", "phoneNumber", "+15555550104")
        dart.call("getAuthState", null)
        assertEquals(1, printed.drop(seen).count { it.startsWith("authState {\"type\":\"Authenticated\"") })
    }

    @Test
    fun aRefreshThatFailedIsTriedAgainOnTheNextRead() {
        sendAndUse("smsSendCode", "smsLoginWithCode", "phoneNumber", "+15555550105")
        standIn.stop()
        val failed = dart.call("getAccessToken", null)
        standIn.start()
        assertTrue(failed, failed.startsWith("error"))
        // The second read, with the service back, must succeed, so the failed refresh is not kept
        // as the result.
        assertTrue(dart.call("getAccessToken", null).startsWith("success \"ey"))
    }

    @Test
    fun analyticsAndAppConfigReachTheService() {
        dart.call("awaitReady", null)
        assertTrue(standIn.analyticsEvents.toString(), standIn.analyticsEvents.any { it.toString().contains("sdk_initialize") })
        assertTrue(standIn.requestLog.toString(), standIn.requestLog.contains("GET /api/v1/apps/app-id"))
    }

    companion object {
        val standIn = SignInServiceStandIn(accessTokenLifetimeSeconds = 30).also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
        val printed = mutableListOf<String>()

        /** One app start for the class: the SDK, like the app's process, outlives each test. */
        val dart by lazy {
            DartSide("custom-user-7", 30_000, { printed += it }, standIn).also {
                // setPubDevVersion is sent before initializeLanvira.
                assertEquals("success null", it.call("setPubDevVersion", mapOf("sdkVersion" to "1.0.0")))
                val init = mapOf("appId" to "app-id", "appClientId" to "client-id", "logLevel" to "NONE", "shouldInitializeCustomAuth" to true)
                assertEquals("success \"Lanvira initialized successfully\"", it.call("initializeLanvira", init))
            }
        }
    }
}
