package io.lanvira.encryption

/**
 * Exception thrown when data cannot be encrypted or decrypted because encryption is not available.
 *
 * @param message Description of the failure
 * @param cause Optional underlying exception
 */
class DecryptionException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
