package io.lanvira.auth.siws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response from the generate SIWS message endpoint.
 */
@Serializable
internal data class GenerateSiwsMessageResponse(
    val nonce: String,
    val address: String,
    @SerialName("expires_at") val expiresAt: String,
)
