package io.lanvira.wallet.solana

/**
 * Provider for performing Solana blockchain operations with an embedded wallet.
 *
 * This interface provides methods for signing transactions, signing messages,
 * and submitting transactions to Solana networks via RPC.
 */
interface EmbeddedSolanaWalletProvider {
    /**
     * Signs a transaction using the wallet.
     *
     * @param transaction The transaction bytes to sign.
     * @return Result containing the signature string.
     */
    suspend fun signTransaction(transaction: ByteArray): Result<String>

    /**
     * Signs arbitrary bytes using the wallet.
     *
     * Use this method when you have a raw byte array to sign.
     *
     * @param message The message bytes to sign.
     * @return Result containing the signature string.
     */
    suspend fun signMessage(message: ByteArray): Result<String>

    /**
     * Signs a message from a string using UTF-8 encoding.
     *
     * The string is converted to UTF-8 bytes before signing.
     *
     * @param message The message to sign. The string is converted to UTF-8 bytes before signing.
     * @return Result containing the signature string.
     */
    @Deprecated(
        message = "Use signMessage(ByteArray) instead for better interoperability. " +
            "If your message is base64-encoded, decode it first. " +
            "If it's plain text, convert it to ByteArray.",
        replaceWith = ReplaceWith("signMessage(message.toByteArray())"),
        level = DeprecationLevel.WARNING,
    )
    /**
     * This overload treats the string as text and signs its UTF-8 bytes. A base64 string is
     * therefore signed as its characters, not its decoded bytes. For example, four base64
     * characters are signed as four bytes, not the three or fewer they decode to. The suggested
     * replacement uses Kotlin's toByteArray(), which defaults to UTF-8, so it signs the same
     * bytes.
     */
    suspend fun signMessage(message: String): Result<String>

    /**
     * Signs and sends a transaction to the Solana cluster.
     *
     * The transaction is signed by the wallet and submitted to the specified cluster.
     * Use [decodeTransactionBase64String], [decodeTransactionBase58String],
     * or [decodeTransactionBase64UrlOrFilesafe] to decode the serialized transaction
     * bytes.
     *
     * @param transaction The serialized transaction bytes to sign and send
     * @param cluster The Solana cluster to send the transaction to (defaults to MainNet)
     * @param rpcUrl Optional custom RPC URL. If null, uses the default RPC URL for the specified cluster.
     * @param sendOptions Optional transaction send configuration
     * @return Result containing the transaction signature string
     */
    suspend fun signAndSendTransaction(
        transaction: ByteArray,
        cluster: SolanaCluster = SolanaCluster.MainNet,
        rpcUrl: String? = null,
        sendOptions: SendOptions? = null,
    ): Result<String>
}
