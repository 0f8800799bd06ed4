/*
 * Tests which failures `isPromptForMfaError` treats as MFA prompts, and checks that
 * `RealMfaManager` prompts once for several blocked actions. The manager is built with an
 * in-memory token store, an auth manager proxy that answers only `getLanviraUser`, and a listener
 * that records every prompt. `mfaGated` fails with an MFA error until a token is stored; once
 * `resumeBlockedActions` is called, each waiting action retries and sees the saved token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.LanviraApiException
import io.lanvira.network.LanviraHttpErrorResponse
import java.lang.reflect.Proxy
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RealMfaManagerTest {
    /**
     * Holds at most one token in memory; deleting it sets it back to null.
     */
    private class FakeTokenRepository(var token: String? = null) : MfaTokenRepository {
        override suspend fun saveMfaToken(mfaToken: String) { token = mfaToken }
        override suspend fun retrieveMfaToken(): String? = token
        override suspend fun deleteMfaToken() { token = null }
    }

    private object SilentLogger : LanviraLogger {
        override fun debug(message: String) = Unit
        override fun info(message: String) = Unit
        override fun warning(message: String) = Unit
        override fun error(message: String, error: Throwable?) = Unit
        override fun internal(message: String) = Unit
    }

    /** Only the members the manager reads are answered. */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> answer(method.name)
            }
        } as T

    /**
     * `getId` answers "user-1"; every other member answers the string "fake-user".
     */
    private val user: LanviraUser = fake { name -> if (name == "getId") "user-1" else "fake-user" }
    /**
     * The manager gets this user from `getLanviraUser`; every other member answers null.
     */
    private val authManager: InternalAuthManager = fake { name -> if (name == "getLanviraUser") user else null }
    private val tokens = FakeTokenRepository()
    /**
     * Each entry is one time the MFA listener was asked to prompt.
     */
    private val prompts = mutableListOf<LanviraUser>()

    /**
     * Both dependencies are passed as `lazy` values. The listener records the prompted user, and
     * `timeoutMs` bounds how long blocked actions wait.
     */
    private fun manager(timeoutMs: Long) =
        RealMfaManager(
            MfaConfig({ prompted -> prompts += prompted }, timeoutMs.milliseconds),
            SilentLogger,
            lazy { authManager },
            lazy { tokens },
        )

    /**
     * A 401 whose error body carries the given code.
     */
    private fun apiError(code: String) =
        LanviraApiException(401, LanviraHttpErrorResponse(code, "MFA"), "MFA", Throwable("http"))

    /** Fails with an MFA error until a token is stored, then succeeds with that token. */
    private val mfaGated: suspend (String?) -> Result<String> = { token ->
        if (token == null) Result.failure(apiError("missing_or_invalid_mfa")) else Result.success("done:$token")
    }

    @Test
    fun onlyMfaCodesAndMfaExceptionPromptForMfa() {
        // Only the MFA exception and the two MFA error codes count. Another API code, another
        // exception type or a success does not.
        assertTrue(Result.failure<Unit>(MfaRequiredOrInvalidException).isPromptForMfaError())
        assertTrue(Result.failure<Unit>(apiError("missing_or_invalid_mfa")).isPromptForMfaError())
        assertTrue(Result.failure<Unit>(apiError("expired_or_invalid_mfa_token")).isPromptForMfaError())
        assertFalse(Result.failure<Unit>(apiError("invalid_code")).isPromptForMfaError())
        assertFalse(Result.failure<Unit>(IllegalStateException()).isPromptForMfaError())
        assertFalse(Result.success(Unit).isPromptForMfaError())
    }

    @Test
    fun listenerIsAskedOnceForConcurrentBlockedActions() = runBlocking {
        // The long timeout keeps the blocked actions from expiring while the test waits.
        val mfa = manager(timeoutMs = 10_000)
        val first = async { mfa.withMfaHandling(mfaGated) }
        val second = async { mfa.withMfaHandling(mfaGated) }
        // `runBlocking` runs on one thread, so yielding lets the two actions run until the
        // listener is called.
        while (prompts.isEmpty()) yield()
        // The short delay gives the second action time to block as well before resuming.
        delay(20)
        // The token is saved before resuming, so the retried actions read it.
        tokens.saveMfaToken("t")
        mfa.resumeBlockedActions(null)
        assertEquals("done:t", first.await().getOrNull())
        assertEquals("done:t", second.await().getOrNull())
        // Two blocked actions, but the listener was asked only once.
        assertEquals(1, prompts.size)
    }
}
