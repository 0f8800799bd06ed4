/*
 * Creates Ethereum and Solana wallets through the wallet API repository and returns each new
 * wallet's address. Every method builds a create request holding only a chain type, sends it with
 * the caller's access token, maps the response to its address and logs that address on success. A
 * failed Result is returned unchanged and nothing is logged.
 */
package io.lanvira.wallet.creation

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletApiWalletCreator(
    private val walletApiRepository: WalletApiRepository,
    private val lanviraLogger: LanviraLogger
) : WalletCreator {

    /**
     * Returns Result.success with the new address, or the repository's failure as it is, because
     * map transforms only a success value and leaves a carried exception untouched.
     */
    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?
    ): Result<String> {
        val createdEthereumResult = walletApiRepository
            .createWallet(
                createWalletRequest = WalletApiCreateRequest(chainType = ChainType.Ethereum),
                accessToken = accessToken
            ).map { it.address }

        // onSuccess runs its lambda only when the Result holds a value and then returns the same
        // Result, so logging here never changes what the caller receives.
        createdEthereumResult.onSuccess { createdEthereumAddress ->
            lanviraLogger.debug(message = "Wallet API: Successfully created Ethereum wallet with address: $createdEthereumAddress.")
        }

        return createdEthereumResult
    }

    /**
     * Gets its result the same way as createEthereumWallet: an Ethereum create request, the
     * address pulled out by map, and a log line on success.
     */
    override suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        val createdEthereumResult = walletApiRepository
            .createWallet(
                createWalletRequest = WalletApiCreateRequest(chainType = ChainType.Ethereum),
                accessToken = accessToken
            ).map { it.address }

        createdEthereumResult.onSuccess { createdEthereumAddress ->
            lanviraLogger.debug(message = "Wallet API: Successfully created Ethereum wallet with address: $createdEthereumAddress.")
        }

        return createdEthereumResult
    }

    /**
     * Solana counterpart of createAdditionalEthereumWallet; the request differs only in
     * ChainType.Solana.
     */
    override suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        val createdSolanaResult = walletApiRepository
            .createWallet(
                createWalletRequest = WalletApiCreateRequest(chainType = ChainType.Solana),
                accessToken = accessToken
            ).map { it.address }

        createdSolanaResult.onSuccess { createdSolanaAddress ->
            lanviraLogger.debug(message = "Wallet API: Successfully created Solana wallet with address: $createdSolanaAddress.")
        }

        return createdSolanaResult
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?
    ): Result<String> {
        val createdSolanaResult = walletApiRepository
            .createWallet(
                createWalletRequest = WalletApiCreateRequest(chainType = ChainType.Solana),
                accessToken = accessToken
            ).map { it.address }

        createdSolanaResult.onSuccess { createdSolanaAddress ->
            lanviraLogger.debug(message = "Wallet API: Successfully created Solana wallet with address: $createdSolanaAddress.")
        }

        return createdSolanaResult
    }

    companion object {
        const val diQualifierName = "WalletApiWalletCreator"
    }
}
