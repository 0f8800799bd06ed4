package io.lanvira.auth.siws

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.siwe.WalletLoginMetadata

/**
 * Lanvira auth module for SIWS (Sign-In-With-Solana) authentication.
 */
public interface LoginWithSiws {

    /**
     * Generates a SIWS message that needs to be signed by the user with their Solana wallet.
     *
     * @param params Parameters for the SIWS message
     * @return Result containing the generated SIWS message or a failure
     */
    public suspend fun generateMessage(params: SiwsMessageParams): Result<String>

    /**
     * Logs a user in with a SIWS signature from their Solana wallet.
     *
     * @param message The SIWS message that was signed
     * @param signature The signature of the SIWS message
     * @param params The SIWS message parameters used to generate the message
     * @param metadata Optional wallet metadata
     * @return Result containing the [LanviraUser] representing the logged in user or a failure
     */
    public suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    /**
     * Links a Solana wallet to the authenticated user via SIWS signature.
     *
     * @param message The SIWS message that was signed
     * @param signature The signature of the SIWS message
     * @param params The SIWS message parameters used to generate the message
     * @param metadata Optional wallet metadata
     * @return Result containing the [LanviraUser] representing the updated user or a failure
     */
    public suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    /**
     * Unlinks a Solana wallet from the authenticated user.
     *
     * @param address The wallet address to unlink
     * @return Result containing the [LanviraUser] representing the user or a failure
     */
    public suspend fun unlink(address: String): Result<LanviraUser>
}
