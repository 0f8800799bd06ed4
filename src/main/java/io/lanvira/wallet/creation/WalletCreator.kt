/*
 * Declares suspending calls that create a first or an additional Ethereum or Solana wallet, each
 * returning a Result that wraps a String.
 */
package io.lanvira.wallet.creation

import io.lanvira.wallet.EmbeddedWalletDetails

interface WalletCreator {
    suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): Result<String>
    suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): Result<String>

    /**
     * Additional wallets take an HD index and entropy details, not the other chain's address.
     */
    suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String>

    suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String>
}
