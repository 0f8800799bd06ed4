package io.lanvira.wallet.walletApi

import kotlinx.serialization.SerializationStrategy

/**
 * Encodes values as canonical JSON (RFC 8785), so equal values always give the same bytes.
 */
interface JsonCanonicalizer {
    /**
     * Returns the UTF-8 bytes of the canonical JSON of [value]; encoding errors come back as a
     * failed Result.
     */
    fun <T> encode(serializer: SerializationStrategy<T>, value: T): Result<ByteArray>
}
