package io.lanvira.auth.siws

/**
 * Parameters for generating a Sign in with Solana message.
 *
 * @property appDomain The domain name of the application (e.g., "example.com")
 * @property appUri The URI of the application (e.g., "https://example.com")
 * @property walletAddress The Solana wallet address to authenticate with
 */
data class SiwsMessageParams(
    val appDomain: String,
    val appUri: String,
    val walletAddress: String,
)
