package io.lanvira.auth.siws

/**
 * Internal representation of a generated SIWS message
 */
internal data class InternalSiwsMessage(
    val nonce: String,
    val address: String,
    val expiresAt: String,
)
