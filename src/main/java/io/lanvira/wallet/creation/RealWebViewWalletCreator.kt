/*
 * Creates embedded wallets by sending requests through a web view handler and turning each reply
 * into a Result that holds the new wallet's address. Every public method first asks the connector
 * whether a connection is needed, and if so suspends until the primary embedded wallet is
 * connected, returning that wait's failure unchanged. Only then does it call the handler. An Error
 * reply is logged and wrapped in EmbeddedWalletException, while a Success reply yields the address
 * string. The two additional-wallet methods share one handler call and differ mainly by the chain
 * name produced by the private extension at the end.
 */
package io.lanvira.wallet.creation

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

/**
 * The constructor is annotated for kotlin-inject, so the handler, logger and connector come from
 * the dependency graph rather than being built here.
 */
@Inject
internal class RealWebViewWalletCreator(
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val webViewWalletConnector: WebViewWalletConnector,
) : WalletCreator {

    /**
     * The caller's existing Solana address is forwarded as is, and null is allowed.
     */
    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): Result<String> {
        // Only a failed wait stops the method; a successful Result from
        // awaitPrimaryEmbeddedWalletConnected is discarded and execution falls through to the
        // handler call.
        if (webViewWalletConnector.requiresConnection()) {
            // The return inside let is a non-local return from the whole suspend function, so the
            // handler is never called once the connection fails.
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let { error ->
                return Result.failure(error)
            }
        }

        return when (
            val response =
                webViewHandler.createEthereumWallet(
                    accessToken = accessToken,
                    existingSolanaWalletAddress = existingSolanaWalletAddress,
                )
        ) {
            is IFrameResponse.Error -> {
                // The same message text is both logged and carried by the returned exception, so
                // callers see what the log shows.
                lanviraLogger.error("Error creating Ethereum wallet: ${response.message}")
                Result.failure(EmbeddedWalletException(response.message))
            }

            is IFrameResponse.Success -> {
                // A success payload of another response type throws ClassCastException out of this
                // suspend call; that path is not turned into a Result.
                val successValue = response.value.data
                lanviraLogger.debug("Newly created Ethereum wallet address: ${successValue.address}")
                Result.success(successValue.address)
            }
        }
    }

    /**
     * hdWalletIndex and both entropy fields go to the handler unchanged; no range check happens
     * here.
     */
    override suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let { error ->
                return Result.failure(error)
            }
        }

        return when (
            val response =
                webViewHandler.createAdditionalWallet(
                    accessToken = accessToken,
                    chainType = ChainType.Ethereum.getChainTypeName(),
                    entropyId = entropyWalletDetails.entropyId,
                    entropyIdVerifier = entropyWalletDetails.entropyIdVerifier,
                    hdWalletIndex = hdWalletIndex,
                )
        ) {
            is IFrameResponse.Error -> {
                lanviraLogger.error("Error creating additional ethereum wallet: ${response.message}")
                Result.failure(EmbeddedWalletException(response.message))
            }

            is IFrameResponse.Success -> {
                val successValue =
                    response.value.data
                lanviraLogger.debug("Newly created ethereum wallet address: ${successValue.address}")
                Result.success(successValue.address)
            }
        }
    }

    /**
     * Builds the same handler request as the Ethereum variant with the chain name "solana".
     */
    override suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let { error ->
                return Result.failure(error)
            }
        }

        return when (
            val response =
                webViewHandler.createAdditionalWallet(
                    accessToken = accessToken,
                    chainType = ChainType.Solana.getChainTypeName(),
                    entropyId = entropyWalletDetails.address,
                    entropyIdVerifier = entropyWalletDetails.entropyIdVerifier,
                    hdWalletIndex = hdWalletIndex,
                )
        ) {
            is IFrameResponse.Error -> {
                lanviraLogger.error("Error creating additional solana wallet: ${response.message}")
                Result.failure(EmbeddedWalletException(response.message))
            }

            is IFrameResponse.Success -> {
                val successValue =
                    response.value.data
                lanviraLogger.debug(
                    "Successfully created additional solana wallet with ${entropyWalletDetails.entropyIdVerifier}: ${successValue.address}",
                )
                Result.success(successValue.address)
            }
        }
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): Result<String> {
        // This is the only method that logs before waiting for the connection; the gate itself
        // works as in the others.
        if (webViewWalletConnector.requiresConnection()) {
            lanviraLogger.debug("Primary wallet requires connection before creating wallet. Connecting first.")
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let { error ->
                return Result.failure(error)
            }
        }

        return when (
            val response =
                webViewHandler.createSolanaWallet(
                    accessToken = accessToken,
                    existingEthereumWalletAddress = existingEthereumWalletAddress,
                )
        ) {
            is IFrameResponse.Error -> {
                lanviraLogger.error("Error creating Solana wallet: ${response.message}")
                Result.failure(EmbeddedWalletException(response.message))
            }

            is IFrameResponse.Success -> {
                val successValue =
                    response.value.data
                // The Solana success payload is read through publicKey rather than address, and
                // that key is what the caller receives as the wallet address.
                lanviraLogger.debug("Newly created Solana wallet address: ${successValue.publicKey}")
                Result.success(successValue.publicKey)
            }
        }
    }

    companion object {
        /**
         * A compile-time constant, so it can be used inside annotation arguments.
         */
        const val diQualifierName = "WebViewWalletCreator"
    }
}

private fun ChainType.getChainTypeName(): String {
    // The when has no else branch, so it must stay exhaustive; adding a ChainType value stops
    // compilation until it is mapped here.
    return when (this) {
        ChainType.Ethereum -> "ethereum"
        ChainType.Solana -> "solana"
    }
}
