/*
 * Presents an embedded wallet as an Ethereum wallet. Identity fields are copied once from the
 * injected details at construction. The provider is built from the same details by the supplied
 * factory. Signer changes go to the shared signer service, with this wallet passed as the target.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.signer.WalletSignerService

import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * The details are supplied by the caller when the wallet is created, while the provider factory
 * and signer service come from the injection graph.
 */
@Inject
internal class RealEmbeddedEthereumWallet(
    @Assisted embeddedWalletDetails: EmbeddedWalletDetails,
    embeddedEthereumWalletProviderCreator: (EmbeddedWalletDetails) -> EmbeddedEthereumWalletProvider,
    private val walletSignerService: WalletSignerService,
) : EmbeddedEthereumWallet {

    override val id: String? = embeddedWalletDetails.id
    override val address: String = embeddedWalletDetails.address
    override val chainId: String? = embeddedWalletDetails.chainId
    override val recoveryMethod: String? = embeddedWalletDetails.recoveryMethod
    override val hdWalletIndex :Int = embeddedWalletDetails.hdWalletIndex
    /**
     * This is always Ethereum and is not read from the details.
     */
    override val chainType: ChainType = ChainType.Ethereum
    override val provider: EmbeddedEthereumWalletProvider =
        embeddedEthereumWalletProviderCreator(embeddedWalletDetails)

    /**
     * Passes this wallet itself and returns the service's Result unchanged.
     */
    override suspend fun addSigners(signers: List<SignerInput>): Result<Unit> {
        return walletSignerService.addSigners(this, signers)
    }

    override suspend fun removeSigner(signerId: String): Result<Unit> {
        return walletSignerService.removeSigner(this, signerId)
    }

    override suspend fun removeAllSigners(): Result<Unit> {
        return walletSignerService.removeAllSigners(this)
    }
}
