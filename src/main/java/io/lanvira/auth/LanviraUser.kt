package io.lanvira.auth

import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.KSerializer

/**
 * A representation of a Lanvira user. Contains user information, such as the user's identifier and linked accounts.
 */
interface LanviraUser {
    /** The user's identifier. */
    val id: String

    /** List of accounts linked to the user. */
    val linkedAccounts: List<LinkedAccount>

    /**
     * The user's MFA methods configured on Lanvira.
     */
    val mfaMethods: List<MfaMethod>

    /**  Module to verify or submit MFA methods. */
    val mfa: LanviraUserMfa

    /** Embedded Ethereum wallets associated with the user. */
    val embeddedEthereumWallets: List<EmbeddedEthereumWallet>

    /** Embedded Solana wallets associated with the user. */
    val embeddedSolanaWallets: List<EmbeddedSolanaWallet>

    /** Identity token of the user. */
    val identityToken: String?

    /** Gets the default access token. */
    suspend fun getAccessToken(): Result<String>

    /**
     * Suspends until finished. Success carries no value, so callers only check whether the Result
     * succeeded.
     */
    suspend fun migrateWalletsIfNeeded(): Result<Unit>

    /**
     * Refreshes the user's linked accounts, MFA methods, linked MFA methods, embedded Solana wallets, and embedded Ethereum wallets.
     */
    suspend fun refresh(): Result<Unit>

    /**
     * Creates an embedded Ethereum wallet for the user if they don't already have one.
     *
     * @param allowAdditional Whether to allow additional wallets beyond the first one.
     */
    suspend fun createEthereumWallet(allowAdditional: Boolean = false): Result<EmbeddedEthereumWallet>

    /**
     * Creates an embedded Solana wallet for the user if they don't already have one.
     *
     * @param allowAdditional Whether to allow additional wallets beyond the first one.
     */
    suspend fun createSolanaWallet(allowAdditional: Boolean = false): Result<EmbeddedSolanaWallet>

    /**
     * Generate a Wallet API authorization signature for this request.
     *
     * @param payload The payload to sign.
     * @param serializer The serializer for the payload.
     * @return A Result containing the authorization signature string.
     */
    suspend fun <T> generateAuthorizationSignature(payload: WalletApiPayload<T>, serializer: KSerializer<WalletApiPayload<T>>): Result<String>

    /**
     * Generate a Wallet API authorization signature for this request.
     *
     * @param payload The payload to sign.
     * @return A Result containing the authorization signature string.
     */
    suspend fun generateAuthorizationSignature(payload: ByteArray): Result<String>
}
