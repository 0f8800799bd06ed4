package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider

/**
 * Sealed interface representing different types of accounts that can be unlinked from a user.
 * This sealed interface enumerates the possible types of accounts that can be unlinked, such as
 * email accounts, SMS accounts, OAuth accounts, and Web3 accounts.
 */
sealed interface UnlinkAccountType {

    /**
     * Represents an email account that can be unlinked from a user.
     * @property email The email address to unlink.
     */
    data class Email(val email: String) : UnlinkAccountType

    /**
     * Represents an SMS account that can be unlinked from a user.
     * @property phoneNumber The phone number to unlink.
     */
    data class Sms(val phoneNumber: String) : UnlinkAccountType

    /**
     * Represents an OAuth account that can be unlinked from a user.
     * @property oAuthProvider The OAuth provider of the account.
     * @property subject The subject identifier for the OAuth account.
     */
    data class OAuth(val oAuthProvider: OAuthProvider, val subject: String) : UnlinkAccountType

    /**
     * Represents a Web3 account (EVM) that can be unlinked from a user.
     * @property address The Ethereum address to unlink.
     */
    data class Siwe(val address: String) : UnlinkAccountType

    /**
     * Represents a Web3 account (Solana) that can be unlinked from a user.
     * @property address The Solana address to unlink.
     */
    data class Siws(val address: String) : UnlinkAccountType
}
