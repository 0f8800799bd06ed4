/*
 * Models each linked account in the API's user response as one subtype of a sealed interface,
 * picked by the class discriminator against each subtype's SerialName. Wallets of every kind share
 * one subtype, whose isLanviraWallet compares the client type string with
 * WalletClientType.Lanvira. Required fields such as address, subject, credentialId and verifiedAt
 * make decoding fail when absent, while the optional ones default to null. Because the types sit
 * in one list, a bad entry fails the whole user response rather than just that account.
 */
package io.lanvira.auth.session

import io.lanvira.wallet.WalletClientType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the response for each linked account type
 */
@Serializable
internal sealed interface LinkedAccountResponse {

    /**
     * Any wallet, embedded or external; the wallet client type tells them apart.
     */
    @Serializable
    @SerialName("wallet")
    data class WalletAccount(
        val id: String? = null,
        val address: String,
        @SerialName("chain_type") val chainType: String? = null,
        @SerialName("chain_id") val chainId: String? = null,
        @SerialName("wallet_client_type") val walletClientType: String? = null,
        @SerialName("connector_type") val connectorType: String? = null,
        @SerialName("recovery_method") val recoveryMethod: String? = null,
        @SerialName("hd_wallet_index") val hdWalletIndex: Int? = null,
        val imported: Boolean? = null,
        @SerialName("first_verified_at") val firstVerifiedAt: Int? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int? = null,
    ) : LinkedAccountResponse {
        /** Embedded wallets are the ones whose client is Lanvira itself. */
        val isLanviraWallet: Boolean
            get() = walletClientType == WalletClientType.Lanvira.toString()
    }

    /**
     * customUserId is required, so an entry without custom_user_id cannot decode.
     */
    @Serializable
    @SerialName("custom_auth")
    data class CustomAuth(
        @SerialName("custom_user_id") val customUserId: String,
        @SerialName("first_verified_at") val firstVerifiedAt: Int? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int? = null,
    ) : LinkedAccountResponse

    /**
     * Only phone_number is read; no verification timestamps are kept for this type.
     */
    @Serializable
    @SerialName("phone")
    data class PhoneNumberAccount(
        @SerialName("phone_number") val phoneNumber: String,
    ) : LinkedAccountResponse

    /**
     * The JSON key "address" is exposed as emailAddress; the wallet subtype reads the same key as
     * its address.
     */
    @Serializable
    @SerialName("email")
    data class EmailAddressAccount(
        @SerialName("address") val emailAddress: String,
    ) : LinkedAccountResponse

    /**
     * subject and email are both required here, while name may be missing.
     */
    @Serializable
    @SerialName("google_oauth")
    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String? = null,
        @SerialName("first_verified_at") val firstVerifiedAt: Int? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int? = null,
    ) : LinkedAccountResponse

    /**
     * username is required and email is optional, the reverse of the Google entry.
     */
    @Serializable
    @SerialName("twitter_oauth")
    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String? = null,
        val email: String? = null,
        @SerialName("profile_picture_url") val profilePictureUrl: String? = null,
        @SerialName("first_verified_at") val firstVerifiedAt: Int? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int? = null,
    ) : LinkedAccountResponse

    /**
     * Same shape as Twitter without name or picture: subject and username required, email
     * optional.
     */
    @Serializable
    @SerialName("discord_oauth")
    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String? = null,
        @SerialName("first_verified_at") val firstVerifiedAt: Int? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int? = null,
    ) : LinkedAccountResponse

    /**
     * The Telegram user ID is kept as a string, and every name and photo field is optional.
     */
    @Serializable
    @SerialName("telegram")
    data class TelegramAccount(
        @SerialName("telegram_user_id") val telegramUserId: String,
        @SerialName("first_name") val firstName: String? = null,
        @SerialName("last_name") val lastName: String? = null,
        val username: String? = null,
        @SerialName("photo_url") val photoUrl: String? = null,
        @SerialName("first_verified_at") val firstVerifiedAt: Int? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int? = null,
    ) : LinkedAccountResponse

    /**
     * Unlike the other types, timestamps here are Long and verified_at is required;
     * enrolled_in_mfa defaults to false rather than null, so a missing flag reads as not enrolled.
     */
    @Serializable
    @SerialName("passkey")
    data class PasskeyAccount(
        @SerialName("credential_id") val credentialId: String,
        @SerialName("authenticator_name") val authenticatorName: String? = null,
        @SerialName("created_with_browser") val createdWithBrowser: String? = null,
        @SerialName("created_with_os") val createdWithOs: String? = null,
        @SerialName("created_with_device") val createdWithDevice: String? = null,
        @SerialName("public_key") val publicKey: String? = null,
        @SerialName("enrolled_in_mfa") val enrolledInMfa: Boolean = false,
        @SerialName("verified_at") val verifiedAt: Long,
        @SerialName("first_verified_at") val firstVerifiedAt: Long? = null,
        @SerialName("latest_verified_at") val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse

    /**
     * Represents an unknown linked account type
     */
    @Serializable
    @SerialName("unknown")
    data class UnknownAccount(
        val type: String,
    ) : LinkedAccountResponse
}
