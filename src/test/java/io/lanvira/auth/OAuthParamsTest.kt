/*
 * Checks the PKCE helper's challenge derivation against a published vector, the shape of its
 * generated values, and the parsing of the OAuth redirect query into code and state.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthRedirectQueryParams
import io.lanvira.auth.oAuth.toOAuthRedirectQueryParams
import io.lanvira.sdk.oAuth.RealPKCEHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OAuthParamsTest {
    @Test
    fun codeChallengeIsUnpaddedBase64UrlOfSha256() {
        // RFC 7636, appendix B.
        assertEquals(
            "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            RealPKCEHelper().deriveCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"),
        )
    }

    @Test
    fun verifierAndStateAreFresh43CharUrlSafeValues() {
        val helper = RealPKCEHelper()
        val verifier = helper.generateCodeVerifier()
        val state = helper.generateStateCode()
        // Both values must be exactly 43 characters from the base64url alphabet.
        assertTrue(verifier.matches(Regex("[A-Za-z0-9_-]{43}")))
        assertTrue(state.matches(Regex("[A-Za-z0-9_-]{43}")))
        // Two separate generations must differ.
        assertNotEquals(verifier, state)
    }

    @Test
    fun redirectYieldsDecodedCodeAndStateOrNothing() {
        // The code is percent-decoded, with "%2F" becoming "/" and "+" becoming a space. The
        // parameter order does not matter, and the extra `scope` is ignored.
        assertEquals(
            OAuthRedirectQueryParams(code = "a/b c", state = "st8"),
            "com.evnonia.remit://?state=st8&code=a%2Fb+c&scope=x".toOAuthRedirectQueryParams(),
        )
        // A redirect that carries an error but no code yields null, even when a state is present.
        assertNull("com.evnonia.remit://?error=access_denied&state=st8".toOAuthRedirectQueryParams())
    }
}
