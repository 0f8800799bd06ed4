package io.lanvira.wallet.solana

/**
 * Interface for Solana transaction helpers.
 */
interface SolanaTransactionHelper {
    /**
     * Build a signed transaction from signature and unsigned transaction bytes.
     *
     * @param signature The signature bytes
     * @param messageBytes The transaction message bytes from the signing request
     * @param originalTransaction Optional: the complete original unsigned transaction
     */
    fun buildSignedTransaction(
        signature: ByteArray,
        messageBytes: ByteArray,
        originalTransaction: ByteArray? = null
    ): Result<Any>

    /**
     * Parse a transaction from bytes.
     * @param transactionBytes The transaction bytes
     * @return The parsed transaction data, wrapped in a Result
     */
    fun parseTransaction(transactionBytes: ByteArray): Result<Any>
}
