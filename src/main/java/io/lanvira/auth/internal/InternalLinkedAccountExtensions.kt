/*
 * Turns each internal linked-account variant into the matching public LinkedAccount class, one
 * branch per variant. Each branch passes the internal fields straight into the public constructor,
 * with no conversion of values.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.LinkedAccount

/**
 * The when is an expression with no else branch, so it only compiles if every variant is matched,
 * and a new variant breaks the build until it gets a branch. Arguments are positional, so each
 * list must follow its constructor's parameter order; otherwise fields of the same type get
 * swapped without any error.
 */
internal fun InternalLinkedAccount.toLinkedAccount(): LinkedAccount = when (this) {
    is InternalLinkedAccount.CustomAuth ->
        LinkedAccount.CustomAuth(customUserId, firstVerifiedAt, latestVerifiedAt)
    is InternalLinkedAccount.EmbeddedEthereumWalletAccount ->
        LinkedAccount.EmbeddedEthereumWalletAccount(id, address, chainId, recoveryMethod, hdWalletIndex, imported)
    is InternalLinkedAccount.EmbeddedSolanaWalletAccount ->
        LinkedAccount.EmbeddedSolanaWalletAccount(id, address, chainId, recoveryMethod, hdWalletIndex, imported)
    is InternalLinkedAccount.ExternalWalletAccount ->
        LinkedAccount.ExternalWalletAccount(
            address, chainType, chainId, walletClientType, connectorType,
            firstVerifiedAt, latestVerifiedAt,
        )
    is InternalLinkedAccount.PhoneAccount ->
        LinkedAccount.PhoneAccount(phoneNumber)
    is InternalLinkedAccount.EmailAccount ->
        LinkedAccount.EmailAccount(emailAddress)
    is InternalLinkedAccount.GoogleOAuthAccount ->
        LinkedAccount.GoogleOAuthAccount(subject, email, name, firstVerifiedAt, latestVerifiedAt)
    is InternalLinkedAccount.TwitterOAuthAccount ->
        LinkedAccount.TwitterOAuthAccount(
            subject, username, name, email, profilePictureUrl,
            firstVerifiedAt, latestVerifiedAt,
        )
    is InternalLinkedAccount.DiscordOAuthAccount ->
        LinkedAccount.DiscordOAuthAccount(subject, username, email, firstVerifiedAt, latestVerifiedAt)
    is InternalLinkedAccount.TelegramAccount ->
        LinkedAccount.TelegramAccount(
            telegramUserId, firstName, lastName, username, photoUrl,
            firstVerifiedAt, latestVerifiedAt,
        )
    is InternalLinkedAccount.PasskeyAccount ->
        LinkedAccount.PasskeyAccount(
            credentialId, authenticatorName, createdWithBrowser, createdWithOs, createdWithDevice,
            publicKey, enrolledInMfa, verifiedAt, firstVerifiedAt, latestVerifiedAt,
        )
}
