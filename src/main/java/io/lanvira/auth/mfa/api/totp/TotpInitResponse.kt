package io.lanvira.auth.mfa.api.totp

import kotlinx.serialization.Serializable

/**
 * Response from the TOTP initialize endpoint.
 */
@Serializable
internal data class TotpInitResponse(
    val totpSecret: String,
    val totpAuthUrl: String,
)
