/*
 * Copies a generated SIWS message response field by field into the internal message model.
 */
package io.lanvira.auth.siws

/**
 * Extension to convert GenerateSiwsMessageResponse to InternalSiwsMessage
 */
internal fun GenerateSiwsMessageResponse.toInternalSiwsMessage(): InternalSiwsMessage {
    // expiresAt is passed through as the raw response string, unparsed.
    return InternalSiwsMessage(
        nonce = this.nonce,
        address = this.address,
        expiresAt = this.expiresAt,
    )
}
