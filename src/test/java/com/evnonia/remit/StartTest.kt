/*
 * Under Robolectric, sends a call to an unknown method through a DartSide and expects the answer
 * "not implemented", then finishes that DartSide.
 */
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
        dart.finish()
    }
}
