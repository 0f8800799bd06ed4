/*
 * Models every kind of account linked to a user as one sealed hierarchy, so a `when` over
 * InternalLinkedAccount can be checked for exhaustiveness. Each variant is a data class, so
 * equality and copying cover all of its constructor fields. The embedded wallets sit under a
 * nested sealed interface whose shared fields can be read without knowing the chain. The two flags
 * test variant types only.
 */
package io.lanvira.auth.internal

import io.lanvira.wallet.ChainType

// region Internal Class Types
internal sealed interface InternalLinkedAccount {
    /**
     * True only for EmailAccount; PhoneAccount and the OAuth variants that carry an email field
     * still return false.
     */
    val isEmailAccount: Boolean
        get() = this is EmailAccount

    /**
     * Tests the nested sealed interface, so both embedded wallet classes return true, while
     * ExternalWalletAccount returns false.
     */
    val isEmbeddedWallet: Boolean
        get() = this is EmbeddedWalletAccount

    /**
     * verifiedAt is required while the first and latest timestamps are nullable; all three are
     * Long here, unlike the Int timestamps in the other variants.
     */
    data class PasskeyAccount(
        val credentialId: String,
        val authenticatorName: String?,
        val createdWithBrowser: String?,
        val createdWithOs: String?,
        val createdWithDevice: String?,
        val publicKey: String?,
        val enrolledInMfa: Boolean,
        val verifiedAt: Long,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount

    data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class PhoneAccount(
        val phoneNumber: String,
    ) : InternalLinkedAccount

    data class EmailAccount(
        val emailAddress: String,
    ) : InternalLinkedAccount

    data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    // REGION EmbeddedWalletAccount interface
    sealed interface EmbeddedWalletAccount : InternalLinkedAccount {
        /**
         * id and chainId may be null, but address, hdWalletIndex and imported are present on every
         * embedded wallet.
         */
        val id: String?
        val address: String
        val chainId: String?
        val recoveryMethod: String?
        val hdWalletIndex: Int
        val imported: Boolean
    }

    data class EmbeddedEthereumWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : EmbeddedWalletAccount

    /**
     * Unlike the Ethereum variant, this one has no verification timestamps, only the six shared
     * fields.
     */
    data class EmbeddedSolanaWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    /**
     * Google requires an email, whereas the Discord and Twitter variants keep it nullable.
     */
    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String?,
        val lastName: String?,
        val username: String?,
        val photoUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount
}
