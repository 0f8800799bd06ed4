package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the response for each MFA method type
 */
@Serializable
internal sealed interface MfaMethodResponse {

    /**
     * Represents the response for passkey MFA verification
     */
    @Serializable
    @SerialName("passkey")
    data class Passkey(
        @SerialName("verified_at")
        val verifiedAt: Long,
    ) : MfaMethodResponse

    /**
     * Represents the response for SMS MFA verification
     */
    @Serializable
    @SerialName("sms")
    data class Sms(
        @SerialName("verified_at")
        val verifiedAt: Long,
    ) : MfaMethodResponse

    /**
     * Represents the response for TOTP MFA verification
     */
    @Serializable
    @SerialName("totp")
    data class Totp(
        @SerialName("verified_at")
        val verifiedAt: Long,
    ) : MfaMethodResponse

    /**
     * Represents an unknown MFA method
     */
    @Serializable
    @SerialName("unknown")
    data class UnknownMfaMethod(
        val type: String,
    ) : MfaMethodResponse
}
