package io.lanvira.auth.jwt

import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Represents a decoded JWT (JSON Web Token) with its component parts and validation utilities.
 *
 * @param header The JWT header containing metadata about the token
 * @param claims The JWT payload containing the token's claims (e.g., expiration, user ID)
 * @param signature The JWT signature for verification. You are expected to verify the signature.
 */
data class Jwt(
    val header: Map<String, JsonPrimitive>,
    val claims: Map<String, JsonPrimitive>,
    val signature: String,
) {
    /** Tolerance for the JWT expiration date to "consider" the JWT already expired before the server. */
    private val expirationThreshold = 60.seconds.inWholeMilliseconds

    /**
     * Checks whether the JWT has expired based on the 'exp' claim.
     *
     * @return true if the JWT is expired or if the 'exp' claim is missing/invalid, false otherwise
     */
    val isExpired: Boolean
        get() {
            // The exp claim is in seconds and is compared in milliseconds, 60 s early. For exp =
            // 1000, the token counts as expired once now exceeds 940,000 ms. A missing or
            // non-integer exp counts as expired.
            return claims["exp"]?.longOrNull?.let { expSeconds ->
                expSeconds.toDuration(DurationUnit.SECONDS).inWholeMilliseconds - expirationThreshold < Clock.System.now().toEpochMilliseconds()
            } ?: true
        }
}
