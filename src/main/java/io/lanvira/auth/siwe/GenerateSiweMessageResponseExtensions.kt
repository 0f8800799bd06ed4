package io.lanvira.auth.siwe

/**
 * Converts a GenerateSiweMessageResponse to an InternalSiweMessage.
 * Used to convert the response from the server.
 */
fun GenerateSiweMessageResponse.toInternalSiweMessage(): InternalSiweMessage =
    InternalSiweMessage(nonce, address, expiresAt)
