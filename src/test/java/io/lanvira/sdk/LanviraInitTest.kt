/*
 * Checks that `Lanvira.init` returns an SDK whose auth state starts as `NotReady` and later
 * settles to `Unauthenticated` when no session is stored. To read the first state before session
 * restore on `Dispatchers.IO` can finish, the test first occupies every IO thread with blocked
 * coroutines, then releases them after the check.
 */
package io.lanvira.sdk

import io.lanvira.auth.AuthState
import io.lanvira.logging.LanviraLogLevel
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanviraInitTest {

    @Test
    fun initBuildsTheSdkAndItsAuthStateStartsNotReady() {
        // Session restore runs on Dispatchers.IO; holding every IO slot keeps it from finishing
        // before the first state is read.
        val slots = maxOf(64, Runtime.getRuntime().availableProcessors())
        val held = CountDownLatch(slots)
        val release = CountDownLatch(1)
        // Each task counts down once it is running, then blocks its thread until it is released.
        repeat(slots) { CoroutineScope(Dispatchers.IO).launch { held.countDown(); release.await() } }
        // Returns only once every slot is occupied.
        held.await()

        val lanvira = try {
            Lanvira.init(
                RuntimeEnvironment.getApplication(),
                LanviraConfig(appId = "test-app-id", appClientId = "test-client-id", logLevel = LanviraLogLevel.NONE),
            ).also { assertEquals(AuthState.NotReady, it.authState.value) }
        } finally {
            // Releases the threads even if init or the assertion throws, so restore can run and
            // the pool is not left blocked.
            release.countDown()
        }

        // With no stored session, restore ends unauthenticated.
        assertEquals(AuthState.Unauthenticated, runBlocking { withTimeout(30_000) { lanvira.getAuthState() } })
    }
}
