/*
 * Builds Sign in with Solana messages around a server-issued nonce and passes signed messages to
 * the internal auth manager to log in, link or unlink a wallet. generateMessage fetches the nonce
 * through authRepository, converts the response to a Result and fills a fixed template stamped
 * with the current time. The caller signs that text and hands it back to login or link, which wrap
 * it in Siws-typed requests. Link and unlink calls run inside ensureAuthenticated.
 */
package io.lanvira.auth.siws

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithSiws(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
) : LoginWithSiws {

    override suspend fun generateMessage(params: SiwsMessageParams): Result<String> {
        // A failed repository call stays a failed Result, because map only runs on success, so no
        // message is built without a nonce.
        return authRepository.generateSiwsMessage(params.walletAddress)
            .toResult()
            .map { response ->
                createSiwsMessage(params, response)
            }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        val loginParams = createSiwsLoginParams(message, signature, metadata)
        return internalAuthManager.login(LoginType.Siws(loginParams))
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // The link request is built and sent only inside the manager's ensureAuthenticated block.
        return internalAuthManager.ensureAuthenticated {
            val loginParams = createSiwsLoginParams(message, signature, metadata)
            internalAuthManager.linkAccount(LinkType.Siws(loginParams))
        }
    }

    override suspend fun unlink(address: String): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Siws(address))
        }
    }

    private fun createSiwsMessage(params: SiwsMessageParams, response: InternalSiwsMessage): String {
        // The timestamp is read when the message is built, so two calls give different text.
        val issuedAt = Clock.System.now().toString()

        // trimIndent strips the shared leading indentation so each line starts at column zero, and
        // the blank lines remain as block separators.
        return """
        ${params.appDomain} wants you to sign in with your Solana account:
        ${params.walletAddress}

        You are proving you own ${params.walletAddress}.

        URI: ${params.appUri}
        Version: 1
        Chain ID: mainnet
        Nonce: ${response.nonce}
        Issued At: $issuedAt
        Resources:
        - https://lanvira.io
        """.trimIndent()
    }

    private fun createSiwsLoginParams(
        message: String,
        signature: String,
        metadata: WalletLoginMetadata?,
    ): SiwsLoginParams {
        return SiwsLoginParams(
            message = message,
            signature = signature,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType,
        )
    }
}
