/*
 * Converts auth SDK objects (users, linked accounts, MFA methods, embedded wallets, RPC responses
 * and auth states) into string-keyed maps of plain values. It also reads plain maps back into SIWE
 * and SIWS message parameters, wallet login metadata, a Solana cluster and send options. The
 * serializers nest: serializeAuthState calls serializeUser for an authenticated state, and
 * serializeUser passes each linked account and MFA method through the private extension functions.
 * No state is shared, and the functions can be called in any order. The deserializers that use
 * hard casts throw when a required key is missing or holds a non-string, while
 * convertToSendOptions uses safe casts, so a bad value becomes null instead.
 */
package io.lanvira.privyflutter.helpers

import io.lanvira.auth.AuthState
import io.lanvira.auth.LinkedAccount
import io.lanvira.auth.MfaMethod
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.siwe.SiweMessageParams
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.auth.siws.SiwsMessageParams
import io.lanvira.wallet.WalletClientType
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster

/**
 * mapNotNull drops any account whose serializer returns null, but every branch of
 * LinkedAccount.serialized returns a map, so all linked accounts are kept.
 */
fun serializeUser(user: LanviraUser): Map<String, Any?> {
    return mapOf(
        "id" to user.id,
        "linkedAccounts" to user.linkedAccounts.mapNotNull { it.serialized() },
        "mfaMethods" to user.mfaMethods.map { it.serialized() },
        "identityToken" to user.identityToken
    )
}

/**
 * The when has no else branch, so these three cases must cover every MfaMethod for it to compile;
 * a new subtype needs its own branch here. Each map carries only a type tag and verifiedAt.
 */
private fun MfaMethod.serialized(): Map<String, Any?> {
    return when (this) {
        is MfaMethod.Sms -> mapOf(
            "type" to "sms",
            "verifiedAt" to this.verifiedAt
        )
        is MfaMethod.Totp -> mapOf(
            "type" to "totp",
            "verifiedAt" to this.verifiedAt
        )
        is MfaMethod.Passkey -> mapOf(
            "type" to "passkey",
            "verifiedAt" to this.verifiedAt
        )
    }
}

/**
 * Key spelling differs by branch and the receiving side must match it exactly: the Google,
 * Twitter, Discord and Telegram branches use snake_case keys, and the rest use camelCase. The
 * external wallet branch sends chainType as its enum name and turns chainId into a string, with
 * null staying null. The else branch still yields a map for any other subtype, tagged with its
 * class simple name, or "Unknown" when that name is null, as for anonymous classes.
 */
private fun LinkedAccount.serialized(): Map<String, Any?>? {
    return when (this) {
        is LinkedAccount.EmailAccount -> mapOf(
            "type" to "email",
            "emailAddress" to emailAddress
        )
        is LinkedAccount.PhoneAccount -> mapOf(
            "type" to "phoneNumber",
            "phoneNumber" to phoneNumber
        )
        is LinkedAccount.CustomAuth -> mapOf(
            "type" to "customAuth",
            "customUserId" to customUserId
        )
        is LinkedAccount.EmbeddedEthereumWalletAccount -> mapOf(
            "type" to "ethereumWallet",
            "id" to id,
            "address" to address,
            "chainId" to chainId,
            "recoveryMethod" to recoveryMethod,
            "hdWalletIndex" to hdWalletIndex
        )
        is LinkedAccount.EmbeddedSolanaWalletAccount -> mapOf(
            "type" to "solanaWallet",
            "id" to id,
            "address" to address,
            "chainId" to chainId,
            "recoveryMethod" to recoveryMethod,
            "hdWalletIndex" to hdWalletIndex
        )
        is LinkedAccount.GoogleOAuthAccount -> mapOf(
            "type" to "google_oauth",
            "subject" to subject,
            "email" to email,
            "name" to name,
            "first_verified_at" to firstVerifiedAt,
            "latest_verified_at" to latestVerifiedAt
        )
        is LinkedAccount.TwitterOAuthAccount -> mapOf(
            "type" to "twitter_oauth",
            "subject" to subject,
            "username" to username,
            "name" to name,
            "profile_picture_url" to profilePictureUrl,
            "first_verified_at" to firstVerifiedAt,
            "latest_verified_at" to latestVerifiedAt
        )
        is LinkedAccount.DiscordOAuthAccount -> mapOf(
            "type" to "discord_oauth",
            "subject" to subject,
            "username" to username,
            "email" to email,
            "first_verified_at" to firstVerifiedAt,
            "latest_verified_at" to latestVerifiedAt
        )
        is LinkedAccount.TelegramAccount -> mapOf(
            "type" to "telegram",
            "telegram_user_id" to telegramUserId,
            "first_name" to firstName,
            "last_name" to lastName,
            "username" to username,
            "photo_url" to photoUrl,
            "first_verified_at" to firstVerifiedAt,
            "latest_verified_at" to latestVerifiedAt
        )
        is LinkedAccount.PasskeyAccount -> mapOf(
            "type" to "passkey",
            "credentialId" to credentialId,
            "authenticatorName" to authenticatorName,
            "createdWithBrowser" to createdWithBrowser,
            "createdWithOs" to createdWithOs,
            "createdWithDevice" to createdWithDevice,
            "publicKey" to publicKey,
            "enrolledInMfa" to enrolledInMfa,
            "verifiedAt" to verifiedAt,
            "firstVerifiedAt" to firstVerifiedAt,
            "latestVerifiedAt" to latestVerifiedAt
        )
        is LinkedAccount.ExternalWalletAccount -> mapOf(
            "type" to "wallet",
            "address" to address,
            "chainType" to chainType.name,
            "chainId" to chainId?.toString(),
            "walletClientType" to walletClientType,
            "connectorType" to connectorType,
            "firstVerifiedAt" to firstVerifiedAt,
            "latestVerifiedAt" to latestVerifiedAt
        )
        else -> mapOf(
            "type" to (this::class.simpleName ?: "Unknown")
        )
    }
}

/**
 * Produces the same keys as the EmbeddedSolanaWalletAccount branch of LinkedAccount.serialized,
 * plus chainType as the enum name.
 */
fun serializeSolanaWallet(wallet: EmbeddedSolanaWallet): Map<String, Any?> {
    return mapOf(
        "type" to "solanaWallet",
        "id" to wallet.id,
        "address" to wallet.address,
        "chainId" to wallet.chainId,
        "recoveryMethod" to wallet.recoveryMethod,
        "hdWalletIndex" to wallet.hdWalletIndex,
        "chainType" to wallet.chainType.name
    )
}

/**
 * Mirrors serializeSolanaWallet, with the ethereumWallet tag.
 */
fun serializeEthereumWallet(wallet: EmbeddedEthereumWallet): Map<String, Any?> {
    return mapOf(
        "type" to "ethereumWallet",
        "id" to wallet.id,
        "address" to wallet.address,
        "chainId" to wallet.chainId,
        "recoveryMethod" to wallet.recoveryMethod,
        "hdWalletIndex" to wallet.hdWalletIndex,
        "chainType" to wallet.chainType.name
    )
}

fun serializeEthereumRpcResponse(response: EthereumRpcResponse): Map<String, Any?> {
    return mapOf(
        "method" to response.method,
        "data" to response.data
    )
}

/**
 * Only the Authenticated state carries a nested user map. The else branch reports any unlisted
 * state as NotReady, so the receiver only ever sees these four tags.
 */
fun serializeAuthState(authState: AuthState): Map<String, Any?> {
    return when (authState) {
        is AuthState.NotReady -> mapOf(
            "type" to "NotReady"
        )
        is AuthState.Unauthenticated -> mapOf(
            "type" to "Unauthenticated"
        )
        is AuthState.AuthenticatedUnverified -> mapOf(
            "type" to "AuthenticatedUnverified"
        )
        is AuthState.Authenticated -> mapOf(
            "type" to "Authenticated",
            "user" to serializeUser(authState.user)
        )
        else -> mapOf(
            "type" to "NotReady"
        )
    }
}

/**
 * Every key must be present and hold a String, or its cast throws; chainId is also expected as a
 * String, not a number.
 */
fun deserializeSiweMessageParams(data: Map<String, Any?>): SiweMessageParams {
    val walletAddress = data["walletAddress"] as String
    val appDomain = data["appDomain"] as String
    val appUri = data["appUri"] as String
    val chainId = data["chainId"] as String

    // The constructor takes appDomain, appUri, chainId and then walletAddress, which is not the
    // order the values are read in.
    return SiweMessageParams(appDomain, appUri, chainId, walletAddress)
}

/**
 * Same rules as deserializeSiweMessageParams, but without a chainId.
 */
fun deserializeSiwsMessageParams(data: Map<String, Any?>): SiwsMessageParams {
    val walletAddress = data["walletAddress"] as String
    val appDomain = data["appDomain"] as String
    val appUri = data["appUri"] as String

    return SiwsMessageParams(appDomain, appUri, walletAddress)
}

/**
 * A non-null value that is not a String makes the cast throw. If just one key is set, metadata is
 * still built: {"connectorType": "injected"} yields WalletLoginMetadata(null, "injected").
 */
fun deserializeWalletLoginMetadata(data: Map<String, Any?>): WalletLoginMetadata? {
    val clientTypeString = data["walletClientType"] as String?
    val connectorTypeString = data["connectorType"] as String?

    // Return null if both values are null
    if (clientTypeString == null && connectorTypeString == null) {
        return null
    }

    // Convert string to WalletClientType enum
    val walletClientType = clientTypeString?.let {
        convertToWalletClientType(it)
    }

    return WalletLoginMetadata(walletClientType, connectorTypeString)
}

/**
 * The match is exact and case-sensitive against each constant's toString(), so a value differing
 * only in letter case falls through to Other.
 */
private fun convertToWalletClientType(clientTypeString: String): WalletClientType {
    // Try to match the string to an enum value by checking the toString() value
    for (type in WalletClientType.values()) {
        if (type.toString() == clientTypeString) {
            return type
        }
    }
    // Default to Other if no match is found
    return WalletClientType.Other
}

/**
 * The input is lowercased first, so "DevNet" maps to DevNet. Null, an empty string or any other
 * spelling, such as "mainnet-beta", all map to MainNet.
 */
fun convertToSolanaCluster(clusterString: String?): SolanaCluster {
    return when (clusterString?.lowercase()) {
        "testnet" -> SolanaCluster.TestNet
        "devnet" -> SolanaCluster.DevNet
        "mainnet" -> SolanaCluster.MainNet
        else -> SolanaCluster.MainNet // Default to MainNet
    }
}

/**
 * Safe casts turn a missing or wrongly typed entry into null instead of throwing. Number accepts
 * whatever numeric type arrives, and toInt truncates a fractional value, so 3.7 for maxRetries
 * becomes 3.
 */
fun convertToSendOptions(optionsMap: Map<String, Any?>): SendOptions {
    return SendOptions(
        skipPreflight = optionsMap["skipPreflight"] as? Boolean,
        preflightCommitment = optionsMap["preflightCommitment"] as? String,
        maxRetries = (optionsMap["maxRetries"] as? Number)?.toInt(),
        minContextSlot = (optionsMap["minContextSlot"] as? Number)?.toLong()
    )
}
