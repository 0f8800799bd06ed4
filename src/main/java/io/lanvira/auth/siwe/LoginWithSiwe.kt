/*
 * Declares suspendable operations for Sign In With Ethereum: producing a message to sign,
 * exchanging a signed message for a LanviraUser, and attaching or detaching a wallet address. Each
 * method returns its outcome in a Result, and each current name has a deprecated twin with
 * identical parameters.
 */
package io.lanvira.auth.siwe

import io.lanvira.auth.LanviraUser

interface LoginWithSiwe {
    /**
     * The message text comes back as a String, and the same SiweMessageParams type is taken by
     * login and link.
     */
    suspend fun generateMessage(params: SiweMessageParams): Result<String>

    /**
     * ReplaceWith lets the IDE rewrite deprecated calls to generateMessage, passing the same
     * argument.
     */
    @Deprecated(
        "Use generateMessage() instead, which has identical functionality but simpler naming",
        ReplaceWith("generateMessage(params)"),
    )
    suspend fun generateSiweMessage(params: SiweMessageParams): Result<String>

    /**
     * The metadata parameter defaults to null here, so callers may omit it, unlike loginWithSiwe,
     * where it must be passed.
     */
    suspend fun login(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    @Deprecated(
        "Use login() instead, which has identical functionality but simpler naming",
        ReplaceWith("login(message, signature, params, metadata)"),
    )
    suspend fun loginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser>

    /**
     * Takes the same four parameters as login and also yields a LanviraUser.
     */
    suspend fun link(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    @Deprecated(
        "Use link() instead, which has identical functionality but simpler naming",
        ReplaceWith("link(message, signature, params, metadata)"),
    )
    suspend fun linkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser>

    /**
     * Takes only the wallet address, with no message or signature.
     */
    suspend fun unlink(address: String): Result<LanviraUser>

    @Deprecated(
        "Use unlink() instead, which has identical functionality but simpler naming",
        ReplaceWith("unlink(address)"),
    )
    suspend fun unlinkWallet(address: String): Result<LanviraUser>
}
