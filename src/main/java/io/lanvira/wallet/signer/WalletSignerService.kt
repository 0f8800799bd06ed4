/*
 * Contract for changing a wallet's additional signers: add several, remove one by id, or clear
 * all, each suspending and returning a Result with no value.
 */
package io.lanvira.wallet.signer

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.SignerInput

internal interface WalletSignerService {
    suspend fun addSigners(
        wallet: EmbeddedWallet,
        signers: List<SignerInput>,
    ): Result<Unit>

    suspend fun removeSigner(
        wallet: EmbeddedWallet,
        signerId: String,
    ): Result<Unit>

    suspend fun removeAllSigners(wallet: EmbeddedWallet): Result<Unit>
}
