package io.lanvira.wallet

/**
 * Represents an embedded wallet interface that provides core wallet functionality.
 */
interface EmbeddedWallet {
    /** Unique identifier for the wallet; null for wallets without a server-side id */
    val id: String?

    /** HD wallet index */
    val hdWalletIndex: Int

    /** Optional chain ID */
    val chainId: String?

    /** Address of the wallet */
    val address: String

    /** Type of blockchain this wallet belongs to */
    val chainType: ChainType

    /** Recovery method used for this wallet */
    val recoveryMethod: String?

    /**
     * Add multiple signers to the wallet
     * 
     * @param signers List of signers to add
     * @return Result indicating success or failure
     */
    suspend fun addSigners(signers: List<SignerInput>): Result<Unit>

    /**
     * Remove a specific signer from the wallet
     * 
     * @param signerId The ID of the signer to remove
     * @return Result indicating success or failure
     */
    suspend fun removeSigner(signerId: String): Result<Unit>

    /**
     * Remove all signers from the wallet
     * 
     * @return Result indicating success or failure
     */
    suspend fun removeAllSigners(): Result<Unit>
}

/**
 * Wraps the single signer in a one-element list for addSigners.
 */
suspend fun EmbeddedWallet.addSigner(signer: SignerInput): Result<Unit> = addSigners(listOf(signer))
