package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siwe.SiweMessageParams
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.siws.SiwsMessageParams
import io.lanvira.network.ApiResult
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class SignInMessageTest {
    /** Answers the nonce request with a fixed nonce for whatever address is asked for. */
    private val authRepository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthRepository::class.java)) { _, method, args ->
        when (method.name) {
            "generateSiweMessage" -> ApiResult.Success(InternalSiweMessage("n0nce", args[0] as String, "2030-01-01T00:00:00Z"))
            "generateSiwsMessage" -> ApiResult.Success(InternalSiwsMessage("n0nce", args[0] as String, "2030-01-01T00:00:00Z"))
            else -> error("unexpected call ${method.name}")
        }
    } as AuthRepository

    /**
     * Throws on any call, so a test fails if generating a message reaches the auth manager.
     */
    private val authManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InternalAuthManager::class.java)) { _, method, _ ->
        error("unexpected call ${method.name}")
    } as InternalAuthManager

    /** Checks every line but "Issued At", whose value must be an ISO-8601 instant. */
    private fun assertMessage(expected: List<String>, message: String) {
        val lines = message.lines()
        // The expected lines must match in order once "Issued At" is removed.
        assertEquals(expected, lines.filterNot { it.startsWith("Issued At: ") })
        // The count check allows exactly one "Issued At" line, neither missing nor repeated.
        assertEquals(expected.size + 1, lines.size)
        // `Instant.parse` throws if the timestamp is not an ISO-8601 instant, which fails the
        // test.
        Instant.parse(lines.single { it.startsWith("Issued At: ") }.removePrefix("Issued At: "))
    }

    @Test
    fun siweMessageFollowsEip4361() = runBlocking {
        // The params are the domain, URI, chain id and address; the nonce request receives the
        // address and echoes it.
        val message = RealLoginWithSiwe(authRepository, authManager)
            .generateMessage(SiweMessageParams("example.com", "https://example.com/login", "8453", "0xAbC"))
            .getOrThrow()
        // The address keeps its mixed case, and the fixed resource line closes the message.
        assertMessage(
            listOf(
                "example.com wants you to sign in with your Ethereum account:",
                "0xAbC",
                "",
                "By signing, you are proving you own this wallet and logging in. This does not initiate a transaction or cost any fees.",
                "",
                "URI: https://example.com/login",
                "Version: 1",
                "Chain ID: 8453",
                "Nonce: n0nce",
                "Resources:",
                "- https://lanvira.io",
            ),
            message,
        )
    }

    @Test
    fun siwsMessageNamesTheSolanaAddressOnMainnet() = runBlocking {
        // No chain id is given, and the message shows "mainnet".
        val message = RealLoginWithSiws(authRepository, authManager)
            .generateMessage(SiwsMessageParams("example.com", "https://example.com", "So1anaAddr"))
            .getOrThrow()
        assertMessage(
            listOf(
                "example.com wants you to sign in with your Solana account:",
                "So1anaAddr",
                "",
                "You are proving you own So1anaAddr.",
                "",
                "URI: https://example.com",
                "Version: 1",
                "Chain ID: mainnet",
                "Nonce: n0nce",
                "Resources:",
                "- https://lanvira.io",
            ),
            message,
        )
    }
}
