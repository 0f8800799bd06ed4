package io.lanvira.auth.siwe

/**
 * Parameters for generating a SIWE (Sign-In-With-Ethereum) message.
 *
 * @param appDomain The domain of the app requesting the signature
 * @param appUri The URI of the app
 * @param chainId The blockchain chain ID
 * @param walletAddress The wallet address that will sign the message
 */
public data class SiweMessageParams(
    val appDomain: String,
    val appUri: String,
    val chainId: String,
    val walletAddress: String
)
