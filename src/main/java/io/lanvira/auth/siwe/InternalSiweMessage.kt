package io.lanvira.auth.siwe

/**
 * The response of generating the Sign In With Ethereum message that this method will return
 *
 * @property nonce The nonce of the message.
 * @property address The address of the message.
 * @property expiresAt The expiration time of the message.
 */
data class InternalSiweMessage(
    val nonce: String,
    val address: String,
    val expiresAt: String
)
