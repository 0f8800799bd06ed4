package io.lanvira.auth

import io.lanvira.wallet.ChainType

/**
 * Represents an account linked to a Lanvira user. Users can have multiple linked accounts including
 * email addresses, phone numbers, wallets, and OAuth accounts.
 */
sealed interface LinkedAccount {

    /** Email account linked to the user. */
    data class EmailAccount(
        val emailAddress: String,
    ) : LinkedAccount

    /** Phone number account linked to the user. */
    data class PhoneAccount(
        val phoneNumber: String,
    ) : LinkedAccount

    /** External wallet account. */
    data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /** Base interface for embedded wallet accounts. */
    sealed interface EmbeddedWalletAccount : LinkedAccount {
        /**
         * Both sealed subtypes override every member declared here, so callers can read these
         * fields from EmbeddedWalletAccount without matching on the subtype. A new member must be
         * overridden in each data class. The id is nullable in both, so lookups by id alone can
         * miss a wallet.
         */
        val id: String?
        val address: String
        /**
         * Unlike ExternalWalletAccount, this carries no ChainType. The chain family is known only
         * from which subtype the account is, so a `when` over the sealed interface is how Solana
         * and Ethereum are told apart.
         */
        val chainId: String?
        val recoveryMethod: String?
        val hdWalletIndex: Int
        /**
         * Data class equality covers every constructor field, so two entries with the same address
         * but a different flag or index are not equal.
         */
        val imported: Boolean
    }

    /** Embedded Solana wallet account. */
    data class EmbeddedSolanaWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    /** Embedded Ethereum wallet account. */
    data class EmbeddedEthereumWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    /** Google OAuth account linked to the user. */
    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /** Twitter/X OAuth account linked to the user. */
    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /** Discord OAuth account linked to the user. */
    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /** Telegram account linked to the user. */
    data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String?,
        val lastName: String?,
        val username: String?,
        val photoUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /** Passkey account linked to the user. */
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
    ) : LinkedAccount

    /** Custom authentication account linked to the user. */
    data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount
}

/**
 * Primary means HD index 0; null when absent, even if other indices exist.
 */
fun List<LinkedAccount>.primaryEmbeddedEthereumWalletAccountOrNull(): LinkedAccount.EmbeddedEthereumWalletAccount? =
    this
        .filterIsInstance<LinkedAccount.EmbeddedEthereumWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }

/**
 * Same index-0 rule for Solana.
 */
fun List<LinkedAccount>.primaryEmbeddedSolanaWalletAccountOrNull(): LinkedAccount.EmbeddedSolanaWalletAccount? =
    this
        .filterIsInstance<LinkedAccount.EmbeddedSolanaWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }
