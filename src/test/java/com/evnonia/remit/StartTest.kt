package com.evnonia.remit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityAttachesThePluginWhichAnswersOnItsChannel() {
        val dart = DartSide(customToken = null, replyTimeoutMs = 10_000, out = {})

        assertEquals("not implemented", dart.call("noSuchMethod", null))
        assertEquals("success null", dart.call("setPubDevVersion", mapOf("sdkVersion" to "1.0.0")))
        val init = mapOf("appId" to "app-id", "appClientId" to "client-id", "shouldInitializeCustomAuth" to false)
        assertEquals("success \"Lanvira initialized successfully\"", dart.call("initializeLanvira", init))
        dart.finish()
    }
}
