/*
 * Builds JWTs from literal JSON header and claims, with a dummy signature, and checks how
 * `RealDecodeJwt` decodes them and decides expiry.
 */
package io.lanvira.auth

import io.lanvira.auth.jwt.RealDecodeJwt
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class JwtTest {
    /**
     * The encoding is URL-safe and unpadded, as JWT segments are.
     */
    private fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    /**
     * The signature segment is the literal "sig" and is read back unchanged.
     */
    private fun token(claims: String) = "${part("""{"alg":"HS256","typ":"JWT"}""")}.${part(claims)}.sig"

    private val nowSeconds get() = Clock.System.now().epochSeconds

    @Test
    fun decodesUnpaddedBase64UrlPartsAndKeepsOnlyPrimitives() {
        val jwt = RealDecodeJwt()(token("""{"sub":"user-?>","exp":5,"nested":{"a":1}}"""))
        assertEquals("HS256", jwt.header["alg"]?.content)
        assertEquals("user-?>", jwt.claims["sub"]?.content)
        // The nested object claim is left out; only primitive claims are kept.
        assertEquals(setOf("sub", "exp"), jwt.claims.keys)
        assertEquals("sig", jwt.signature)
    }

    @Test
    fun expiresSixtySecondsBeforeExpClaim() {
        // With a 60-second margin, an `exp` 30 seconds ahead already counts as expired, while one
        // 600 seconds ahead does not.
        assertTrue(RealDecodeJwt()(token("""{"exp":${nowSeconds + 30}}""")).isExpired)
        assertFalse(RealDecodeJwt()(token("""{"exp":${nowSeconds + 600}}""")).isExpired)
    }

    @Test
    fun missingExpCountsAsExpired() {
        assertTrue(RealDecodeJwt()(token("""{"sub":"u"}""")).isExpired)
    }
}
