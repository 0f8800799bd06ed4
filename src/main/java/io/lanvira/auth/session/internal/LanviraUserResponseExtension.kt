/*
 * Converts a LanviraUserResponse into an InternalLanviraUser by mapping each linked account and
 * MFA method to its internal counterpart. toInternalLanviraUser is the entry point: it runs the
 * private per-entry converters and drops every null result with mapNotNull, so the internal lists
 * can be shorter than the response lists. Wallet accounts branch on isLanviraWallet. A Lanvira
 * wallet becomes an embedded Ethereum or Solana account, split on its chainType string. Any other
 * wallet becomes an external account whose chain type is normalised by chainTypeConverter.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.session.LinkedAccountResponse
import io.lanvira.auth.session.MfaMethodResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.wallet.ChainType

/**
 * id is copied unchanged. Entries the converters cannot map are silently removed, so two input
 * accounts of which one is UnknownAccount yield one internal account.
 */
internal fun LanviraUserResponse.toInternalLanviraUser(): InternalLanviraUser {
    return InternalLanviraUser(
        id = id,
        linkedAccounts = linkedAccounts.mapNotNull { it.toInternalLinkedAccount() },
        mfaMethods = mfaMethods.mapNotNull { it.toInternalMfaMethod() }
    )
}

/**
 * Returns null only for UnknownAccount or for a Lanvira wallet without an hdWalletIndex; the caller
 * drops those entries.
 */
private fun LinkedAccountResponse.toInternalLinkedAccount(): InternalLinkedAccount? {
    // The when is an expression with no else branch, so adding a subtype to LinkedAccountResponse
    // fails compilation until it is handled here.
    return when (this) {
        is LinkedAccountResponse.CustomAuth -> InternalLinkedAccount.CustomAuth(
            customUserId = customUserId,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt
        )

        is LinkedAccountResponse.WalletAccount -> {
            // Lanvira wallets become embedded accounts, or are dropped. Every other wallet becomes
            // an external account, whatever its index.
            if (isLanviraWallet) {
                // A null returned here, for a missing hdWalletIndex, is what makes the caller drop
                // the account.
                this.toInternalEmbeddedWalletOrNull()
            } else {
                this.toExternalWalletAccount()
            }
        }

        is LinkedAccountResponse.PhoneNumberAccount -> InternalLinkedAccount.PhoneAccount(phoneNumber = phoneNumber)

        is LinkedAccountResponse.EmailAddressAccount -> InternalLinkedAccount.EmailAccount(emailAddress = emailAddress)

        is LinkedAccountResponse.GoogleOAuthAccount -> InternalLinkedAccount.GoogleOAuthAccount(
            subject = subject,
            email = email,
            name = name,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt
        )

        is LinkedAccountResponse.TwitterOAuthAccount -> InternalLinkedAccount.TwitterOAuthAccount(
            subject = subject,
            username = username,
            name = name,
            email = email,
            profilePictureUrl = profilePictureUrl,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt
        )

        is LinkedAccountResponse.DiscordOAuthAccount -> InternalLinkedAccount.DiscordOAuthAccount(
            subject = subject,
            username = username,
            email = email,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt
        )

        is LinkedAccountResponse.TelegramAccount -> InternalLinkedAccount.TelegramAccount(
            telegramUserId = telegramUserId,
            firstName = firstName,
            lastName = lastName,
            username = username,
            photoUrl = photoUrl,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt
        )

        is LinkedAccountResponse.PasskeyAccount -> InternalLinkedAccount.PasskeyAccount(
            credentialId = credentialId,
            authenticatorName = authenticatorName,
            createdWithBrowser = createdWithBrowser,
            createdWithOs = createdWithOs,
            createdWithDevice = createdWithDevice,
            publicKey = publicKey,
            enrolledInMfa = enrolledInMfa,
            verifiedAt = verifiedAt,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt
        )

        is LinkedAccountResponse.UnknownAccount -> null
    }
}

/**
 * The chainType string is mapped through chainTypeConverter, so a null or unrecognised value
 * produces an Ethereum account here.
 */
private fun LinkedAccountResponse.WalletAccount.toExternalWalletAccount(): InternalLinkedAccount.ExternalWalletAccount {
    return InternalLinkedAccount.ExternalWalletAccount(
        address = this.address,
        chainType = chainTypeConverter(this.chainType),
        chainId = this.chainId,
        walletClientType = this.walletClientType,
        connectorType = this.connectorType,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt
    )
}

/**
 * The checks run in order: the hdWalletIndex null check comes first, so a Solana wallet without an
 * index is also dropped.
 */
private fun LinkedAccountResponse.WalletAccount.toInternalEmbeddedWalletOrNull(): InternalLinkedAccount.EmbeddedWalletAccount? {
    // The Solana test below is an exact, case-sensitive match, unlike chainTypeConverter. For
    // example, "Solana" falls through to the Ethereum branch.
    if (this.hdWalletIndex == null) {
        return null
    } else if (this.chainType == "solana") {
        // This branch passes no firstVerifiedAt or latestVerifiedAt, while the Ethereum branch
        // does.
        return InternalLinkedAccount.EmbeddedSolanaWalletAccount(
            id = this.id,
            address = this.address,
            chainId = this.chainId,
            recoveryMethod = this.recoveryMethod,
            hdWalletIndex = this.hdWalletIndex,
            imported = this.imported ?: false
        )
    } else {
        // A null imported flag is stored as false, in both embedded branches.
        return InternalLinkedAccount.EmbeddedEthereumWalletAccount(
            id = this.id,
            address = this.address,
            chainId = this.chainId,
            recoveryMethod = this.recoveryMethod,
            hdWalletIndex = this.hdWalletIndex,
            imported = this.imported ?: false,
            firstVerifiedAt = this.firstVerifiedAt,
            latestVerifiedAt = this.latestVerifiedAt
        )
    }
}

/**
 * Matches case-insensitively and falls back to Ethereum. For example, "SOLANA" gives Solana, while
 * null and "bitcoin" both give Ethereum.
 */
private fun chainTypeConverter(chainType: String?): ChainType {
    val lowercaseChainType = chainType?.lowercase()

    return when (lowercaseChainType) {
        "ethereum" -> ChainType.Ethereum
        "solana" -> ChainType.Solana
        else -> ChainType.Ethereum
    }
}

/**
 * Unknown methods return null so that mapNotNull in toInternalLanviraUser drops them.
 */
private fun MfaMethodResponse.toInternalMfaMethod(): InternalMfaMethod? {
    // Each known method keeps only its verifiedAt. There is no else branch, so a new
    // MfaMethodResponse subtype must be added here before the code compiles.
    return when(this) {
        is MfaMethodResponse.Passkey -> InternalMfaMethod.Passkey(verifiedAt = this.verifiedAt)
        is MfaMethodResponse.Sms -> InternalMfaMethod.Sms(verifiedAt = this.verifiedAt)
        is MfaMethodResponse.Totp -> InternalMfaMethod.Totp(verifiedAt = this.verifiedAt)
        is MfaMethodResponse.UnknownMfaMethod -> null
    }
}
