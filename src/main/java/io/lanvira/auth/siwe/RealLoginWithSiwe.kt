/*
 * Builds Sign-In with Ethereum text from a server-issued nonce, then hands the wallet's signed
 * message to the internal auth manager to log in, link or unlink a wallet. A caller first gets the
 * message from generateMessage, has the wallet sign it, and then passes both message and
 * signature, with the same params, to login or link. Link and unlink run inside
 * ensureAuthenticated. The other overrides forward to these four methods.
 */
package io.lanvira.auth.siwe

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithSiwe internal constructor(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
) : LoginWithSiwe {

    override suspend fun generateMessage(params: SiweMessageParams): Result<String> {
        // The repository supplies only the nonce. The text is built locally, and map runs only on
        // success, so a failed request passes through as the failure.
        return authRepository
            .generateSiweMessage(params.walletAddress)
            .toResult()
            .map { message ->
                createSiweMessage(params, message)
            }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        val siweLoginParams = createSiweParams(message, signature, params, metadata)
        return internalAuthManager.login(LoginType.Siwe(siweLoginParams))
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // Linking needs an existing session, so the params are built and linkAccount is called
        // only within the ensureAuthenticated block.
        return internalAuthManager.ensureAuthenticated {
            val siweLoginParams = createSiweParams(message, signature, params, metadata)
            val linkType = LinkType.Siwe(siweLoginParams)
            internalAuthManager.linkAccount(linkType)
        }
    }

    override suspend fun unlink(address: String): Result<LanviraUser> {
        // Removal is keyed by wallet address alone, with no signature required.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Siwe(address))
        }
    }

    // The following overrides delegate to the methods above.
    override suspend fun generateSiweMessage(params: SiweMessageParams): Result<String> {
        return generateMessage(params)
    }

    override suspend fun loginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        return login(message, signature, params, metadata)
    }

    override suspend fun linkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        return link(message, signature, params, metadata)
    }

    override suspend fun unlinkWallet(address: String): Result<LanviraUser> {
        return unlink(address)
    }

    private fun createSiweMessage(
        params: SiweMessageParams,
        response: InternalSiweMessage,
    ): String {
        // The time is read on every call, so two messages for the same params differ in Issued At.
        // Instant.toString gives an ISO-8601 UTC string.
        val now = Clock.System.now().toString()

        // trimIndent strips the shared leading indentation and keeps the blank separator lines,
        // which the message layout relies on.
        return """
        ${params.appDomain} wants you to sign in with your Ethereum account:
        ${params.walletAddress}

        ${Constants.SIWE_MESSAGE_STATEMENT}

        URI: ${params.appUri}
        Version: 1
        Chain ID: ${params.chainId}
        Nonce: ${response.nonce}
        Issued At: $now
        Resources:
        - https://lanvira.io
        """.trimIndent()
    }

    private fun createSiweParams(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): SiweLoginParams {
        // A null metadata leaves walletClientType and connectorType null. The message and
        // signature are forwarded unchanged, with no check against generated text.
        return SiweLoginParams(
            message = message,
            signature = signature,
            chainId = params.chainId,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType,
        )
    }

    private object Constants {
        const val SIWE_MESSAGE_STATEMENT =
            "By signing, you are proving you own this wallet and logging in. This does not initiate a transaction or cost any fees."
    }
}
