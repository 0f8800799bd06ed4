package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable

/**
 * Response type for Solana signTransaction operations.
 */
@Serializable
data class SolanaSignTransactionResponse(
    val signedTransaction: String
)
