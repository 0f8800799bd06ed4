/*
 * Wraps one Solana embedded wallet. Its signing provider is built from the same details, and
 * signer management goes to the shared signer service, which is given this wallet.
 */
package io.lanvira.wallet.solana

import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.signer.WalletSignerService
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * Every property is read once from the details at construction, so the wallet does not see later
 * changes to them.
 */
@Inject
internal class RealEmbeddedSolanaWallet(
    @Assisted embeddedWalletDetails: EmbeddedWalletDetails,
    embeddedSolanaWalletProviderCreator: (EmbeddedWalletDetails) -> EmbeddedSolanaWalletProvider,
    private val walletSignerService: WalletSignerService,
) : EmbeddedSolanaWallet {

    override val id: String? = embeddedWalletDetails.id
    override val address: String = embeddedWalletDetails.address
    override val chainId: String? = embeddedWalletDetails.chainId
    override val recoveryMethod: String? = embeddedWalletDetails.recoveryMethod
    override val hdWalletIndex: Int = embeddedWalletDetails.hdWalletIndex
    /**
     * Set to Solana whatever chain the details carry.
     */
    override val chainType: ChainType = ChainType.Solana
    /**
     * The provider is built once, when the wallet is constructed, and the same provider is
     * returned every time.
     */
    override val provider: EmbeddedSolanaWalletProvider =
        embeddedSolanaWalletProviderCreator(embeddedWalletDetails)

    /**
     * The service receives this wallet itself, so it works with the properties captured at
     * construction.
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
