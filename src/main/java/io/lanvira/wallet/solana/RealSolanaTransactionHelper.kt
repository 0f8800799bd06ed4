/*
 * Extracts the message part of a serialized Solana transaction and builds a one-signature signed
 * transaction from a signature and message bytes. parseTransaction reads the compact
 * signature-count prefix through readCompactU16, skips 64 bytes per signature and returns the
 * remaining bytes. buildSignedTransaction can reuse parseTransaction to check that the given
 * message matches an original transaction before it writes the count, signature and message. Both
 * methods report every failure as a Result holding an EmbeddedWalletException instead of throwing,
 * and only buildSignedTransaction logs.
 */
package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealSolanaTransactionHelper(
    private val lanviraLogger: LanviraLogger
) : SolanaTransactionHelper {

    override fun parseTransaction(transactionBytes: ByteArray): Result<ByteArray> {
        // Inputs shorter than four bytes are rejected before the length prefix is read.
        if (transactionBytes.size < 4) {
            return Result.failure(EmbeddedWalletException("Transaction too small to be valid"))
        }

        try {
            var index = 0

            // A null from readCompactU16 means the prefix ran past the end of the array; otherwise
            // index moves to the first signature byte.
            val signatureCount = readCompactU16(transactionBytes, index)?.let {
                index = it.second
                it.first
            } ?: return Result.failure(EmbeddedWalletException("Failed to read signature count"))

            if (signatureCount < 0) {
                return Result.failure(EmbeddedWalletException("Invalid signature count: $signatureCount"))
            }

            // Each signature takes 64 bytes, so one signature with a one-byte prefix puts the
            // message at 1 + 64 = 65.
            val signatureBytesLength = signatureCount * 64
            val messageStartIndex = index + signatureBytesLength

            if (messageStartIndex > transactionBytes.size) {
                return Result.failure(EmbeddedWalletException("Invalid transaction structure: insufficient bytes for signatures"))
            }

            // Reaching this check means messageStartIndex equals the size, so the signatures fill
            // the whole input and no message bytes remain.
            if (messageStartIndex >= transactionBytes.size) {
                return Result.failure(EmbeddedWalletException("No message bytes found after signatures"))
            }

            // The message runs from just after the last signature to the end of the input.
            val messageBytes = transactionBytes.sliceArray(messageStartIndex until transactionBytes.size)
            return Result.success(messageBytes)

        } catch (e: Exception) {
            // Any exception thrown while parsing becomes a failed Result, so callers never see it
            // thrown.
            return Result.failure(EmbeddedWalletException("Failed to parse transaction: ${e.message}"))
        }
    }

    override fun buildSignedTransaction(signature: ByteArray, messageBytes: ByteArray, originalTransaction: ByteArray?): Result<ByteArray> {
        try {
            if (signature.size != 64) {
                lanviraLogger.error("Invalid signature size: ${signature.size}")
                return Result.failure(EmbeddedWalletException("Invalid signature size: ${signature.size} (expected 64)"))
            }

            if (messageBytes.isEmpty()) {
                lanviraLogger.error("Empty message bytes")
                return Result.failure(EmbeddedWalletException("Message bytes cannot be empty"))
            }

            if (originalTransaction != null) {
                // The original is parsed the same way, so the comparison covers exactly the bytes
                // that follow its signatures.
                val parseResult = parseTransaction(originalTransaction)

                parseResult.exceptionOrNull()?.let {
                    lanviraLogger.error("Failed to parse original transaction: ${it.message}")
                    return Result.failure(it)
                }

                // A parse failure has already returned above, so this yields the original's
                // message bytes.
                val originalMessageBytes = parseResult.getOrThrow()

                if (!messageBytes.contentEquals(originalMessageBytes)) {
                    lanviraLogger.error("Message bytes mismatch with original transaction")
                    return Result.failure(EmbeddedWalletException("Message bytes do not match original transaction"))
                }
            }

            // The single byte 1 is the compact encoding of a count of one, so the output holds one
            // signature whatever count the original had.
            val signatureCount = byteArrayOf(1)
            // For a 200-byte message the total is 1 + 64 + 200 = 265 bytes.
            val totalSize = signatureCount.size + signature.size + messageBytes.size
            val signedTransaction = ByteArray(totalSize)

            var offset = 0
            // The order is count prefix, then signature, then message, and offset tracks where
            // each part begins.
            signatureCount.copyInto(signedTransaction, offset)
            offset += signatureCount.size

            signature.copyInto(signedTransaction, offset)
            offset += signature.size

            messageBytes.copyInto(signedTransaction, offset)

            lanviraLogger.info("Built signed transaction (${signedTransaction.size} bytes)")
            return Result.success(signedTransaction)

        } catch (e: Exception) {
            // The error is logged here as well as being wrapped into the failed Result returned
            // below.
            lanviraLogger.error("Failed to build transaction: ${e.message}")
            return Result.failure(EmbeddedWalletException("Failed to build signed transaction: ${e.message}"))
        }
    }

    // Reads a compact length prefix; returns the value and the index right after it.
    private fun readCompactU16(bytes: ByteArray, position: Int): Pair<Int, Int>? {
        // A position at or past the end gives null, which parseTransaction reports as a failure to
        // read the count.
        if (position >= bytes.size) return null

        var offset = position
        val firstByte = bytes[offset++].toInt() and 0xFF

        return when {
            // Values below 0x80 take one byte, so 0x02 gives 2 and position + 1.
            firstByte < 0x80 -> Pair(firstByte, offset)
            // Each byte carries seven value bits, lowest first; a set high bit means another
            // byte follows. A second byte without it ends a two-byte form, so 0x80 0x01 gives 128.
            offset < bytes.size && (bytes[offset].toInt() and 0x80) == 0 -> {
                val second = bytes[offset++].toInt() and 0xFF
                val value = (second shl 7) or (firstByte and 0x7F)
                Pair(value, offset)
            }
            else -> {
                // The three-byte form returns null if its bytes would run past the end.
                if (offset + 1 >= bytes.size) return null
                val second = bytes[offset++].toInt() and 0xFF
                val third = bytes[offset++].toInt() and 0xFF
                // For example, 0x80 0x80 0x01 gives 1 shl 14 = 16384, with the index advanced by
                // three.
                val value = (third shl 14) or ((second and 0x7F) shl 7) or (firstByte and 0x7F)
                Pair(value, offset)
            }
        }
    }

}
