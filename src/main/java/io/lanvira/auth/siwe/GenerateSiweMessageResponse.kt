package io.lanvira.auth.siwe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The response of generating the Sign In With Ethereum message that only the server can return
 *
 * @property nonce The nonce of the message.
 * @property address The address of the message.
 * @property expiresAt The expiration time of the message.
 */
@Serializable
data class GenerateSiweMessageResponse(
    val nonce: String,
    val address: String,
    @SerialName("expires_at")
    val expiresAt: String
)
