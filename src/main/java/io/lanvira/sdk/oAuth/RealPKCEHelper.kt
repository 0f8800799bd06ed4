/*
 * Produces PKCE values: a random verifier, a state string generated the same way, and the S256
 * challenge. The challenge is the unpadded URL-safe Base64 of the SHA-256 digest of the verifier.
 */
package io.lanvira.sdk.oAuth

import io.lanvira.auth.oAuth.PKCEHelper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Real PKCE helper implementation using a secure random generator and SHA-256.
 */
internal class RealPKCEHelper : PKCEHelper {

    override fun generateCodeVerifier(): String {
        val random = SecureRandom()
        val verifierBytes = ByteArray(CODE_VERIFIER_BYTE_LENGTH)
        random.nextBytes(verifierBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes)
    }

    /**
     * Each call draws fresh random bytes, so the state is an independent 43-character value with
     * no link to the verifier.
     */
    override fun generateStateCode(): String {
        return generateCodeVerifier()
    }

    /**
     * SHA-256 always yields 32 bytes, so every challenge is 43 characters, whatever the verifier's
     * length.
     */
    override fun deriveCodeChallenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray encodes as UTF-8, and the generated verifiers are ASCII, so each
        // character hashes as one byte.
        val hashedVerifier = digest.digest(codeVerifier.toByteArray())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hashedVerifier)
    }


    private companion object {
        // 32 bytes * 4/3 for Base64 expansion = 43 characters, minimum length for PKCE
        @Deprecated("Marked for deletion")
        const val CODE_VERIFIER_BYTE_LENGTH = 32
    }
}
