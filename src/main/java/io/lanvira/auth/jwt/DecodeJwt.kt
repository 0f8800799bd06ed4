package io.lanvira.auth.jwt

/**
 * Interface for decoding JWT tokens.
 *
 * This interface provides functionality to decode and parse JWT tokens,
 * extracting their header, payload (claims), and signature components.
 */
internal fun interface DecodeJwt {
    /**
     * Decodes a JWT token string into its component parts.
     *
     * @param jwtToken The JWT token string to decode.
     * @return A [Jwt] instance containing the decoded header, claims, and signature.
     */
    operator fun invoke(jwtToken: String): Jwt
}
