package io.lanvira.wallet.solana

// Configure custom send options for Solana transactions.
data class SendOptions(
    // If true, skip the preflight transaction checks
    val skipPreflight: Boolean? = null,

    // Preflight commitment level.
    val preflightCommitment: String? = null,

    // Maximum number of times for the RPC node to retry sending the transaction to validators.
    val maxRetries: Int? = null,

    // Set the minimum slot at which to perform preflight transaction checks.
    val minContextSlot: Long? = null
)
