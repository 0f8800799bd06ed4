package com.evnonia.remit

import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session job across app starts: stored, restored by the next start (offline), checked when the network comes back. */
@RunWith(RobolectricTestRunner::class)
class RestartJobTest {
    @Test
    fun storedSessionIsRestoredOfflineAndVerifiedWhenTheNetworkComesBack() {
        val standIn = SignInServiceStandIn().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
        val dart = DartSide(null, 30_000, {}, standIn)
        assertTrue(dart.call("initializeLanvira", INIT).startsWith("success"))
        // Custom auth was not asked for: no token provider is set.
        assertEquals("error LOGIN_ERROR: Token provider must be set before calling loginWithCustomAccessToken.", dart.call("loginWithCustomAccessToken", null))
        dart.call("emailSendCode", mapOf("email" to "dan@example.com"))
        val user = dart.call("emailLoginWithCode", mapOf("email" to "dan@example.com", "code" to standIn.lastCode("dan@example.com")))
        // Lets late events land, then destroys the activity so the plug-in is detached before the
        // next start.
        dart.finish()

        val init = """initializeLanvira {"appId": "app-id", "appClientId": "client-id", "logLevel": "NONE", "shouldInitializeCustomAuth": false}"""
        // customToken is null, so any getCustomAuthToken in the new start would be answered with
        // null.
        val printed = Device.restart(listOf(init, "getAuthState", "@network on", "getAuthState"), online = false, customToken = null)
        // Only getAuthState replies start this way: the first is the offline read, the second the
        // one after "@network on".
        val states = printed.filter { it.startsWith("success {\"type\"") }
        assertEquals("success {\"type\":\"AuthenticatedUnverified\"}", states[0])
        // The user JSON is cut before "mfaMethods", so only the fields ahead of it must match the
        // restored user.
        assertTrue(states[1], states[1].startsWith("success {\"type\":\"Authenticated\",\"user\":" + user.removePrefix("success ").substringBefore(",\"mfaMethods\"")))
        standIn.stop()
    }

    private companion object {
        val INIT = mapOf("appId" to "app-id", "appClientId" to "client-id", "logLevel" to "NONE", "shouldInitializeCustomAuth" to false)
    }
}
