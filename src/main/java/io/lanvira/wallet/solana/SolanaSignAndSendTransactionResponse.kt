/*
 * Plain holder, not marked serializable, pairing a transaction signature with a caip2 string.
 */
package io.lanvira.wallet.solana

data class SolanaSignAndSendTransactionResponse(
    val signature: String,
    val caip2: String,
)
