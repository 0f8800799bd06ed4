/*
 * Declares PKCE helpers; a code challenge is derived from a generated verifier.
 */
package io.lanvira.auth.oAuth

interface PKCEHelper {
    fun generateCodeVerifier(): String
    fun deriveCodeChallenge(codeVerifier: String): String
    fun generateStateCode(): String
}
