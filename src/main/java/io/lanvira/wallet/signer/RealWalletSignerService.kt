/*
 * Edits the additional signers of a TEE-stack wallet through the wallet API, and derives a
 * wallet's stack from its recovery method and id. Every operation first rejects wallets that are
 * not TEE or lack an id, then runs inside lanviraAuth.ensureAuthenticated, using the session's
 * access token for each repository call. Adding signers and removing one signer read the wallet's
 * current signers and send the full resulting list to updateWallet, while removing all sends an
 * empty list without reading. Each operation then converts the outcome to Result<Unit> and calls
 * refresh on the current user, if any, before returning.
 */
package io.lanvira.wallet.signer

import io.lanvira.auth.LanviraAuth
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.crud.AdditionalSignerParam
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import me.tatarka.inject.annotations.Inject

/**
 * Convenience extension to get the `LanviraStack` for an `EmbeddedWallet`.
 *
 * Reads from the wallet's `recoveryMethod` field.
 *
 * @return The `LanviraStack` that manages this wallet's signing operations
 */
val EmbeddedWallet.lanviraStack: LanviraStack
    get() =
        if (this.recoveryMethod == "lanvira-v2" && this.id != null) {
            // TEE only when recoveryMethod is exactly "lanvira-v2" and id is non-null. Every other
            // case, including a null recoveryMethod, is OnDevice.
            LanviraStack.TEE
        } else {
            LanviraStack.OnDevice
        }

/**
 * Repository and auth arrive as Lazy and are resolved on first property access through delegation,
 * so building this service does not force them to be created.
 */
@Inject
internal class RealWalletSignerService(
    lazyWalletApiRepository: Lazy<WalletApiRepository>,
    lazyLanviraAuth: Lazy<LanviraAuth>,
    private val lanviraLogger: LanviraLogger,
) : WalletSignerService {
    private val walletApiRepository by lazyWalletApiRepository
    private val lanviraAuth by lazyLanviraAuth

    override suspend fun addSigners(
        wallet: EmbeddedWallet,
        signers: List<SignerInput>,
    ): Result<Unit> {
        lanviraLogger.internal("Add signers: Starting for wallet ${wallet.address} with ${signers.size} signer(s)")

        // Copied to a local so the null check below smart-casts it to String for use inside the
        // lambda.
        val walletId = wallet.id
        // Rejected before any authentication or network call; a null id fails here even though
        // lanviraStack already demands one for TEE.
        if (wallet.lanviraStack != LanviraStack.TEE || walletId == null) {
            val errorMessage = "addSigners requires a TEE wallet."
            lanviraLogger.error(errorMessage)
            return Result.failure(EmbeddedWalletException(errorMessage))
        }

        // An empty list is refused rather than sent, since the merge would leave the signer list
        // unchanged.
        if (signers.isEmpty()) {
            val errorMessage = "At least one signer is required."
            lanviraLogger.error(errorMessage)
            return Result.failure(EmbeddedWalletException(errorMessage))
        }

        val signerIds = signers.map { it.signerId }
        lanviraLogger.internal("Add signers: Adding signers $signerIds to wallet $walletId")

        // The lambda yields either the updateWallet Result or an early failure returned with the
        // ensureAuthenticated label.
        val result = lanviraAuth.ensureAuthenticated { session ->
            val accessToken = session.accessToken

            lanviraLogger.internal("Add signers: Fetching current wallet state for $walletId")
            // Fetch current additional signers
            val walletResponse = walletApiRepository.getWallet(
                walletId = walletId,
                accessToken = accessToken,
            ).onFailure { error ->
                lanviraLogger.error("Add signers: Failed to fetch wallet $walletId - ${error.message}", error)
            }.getOrElse {
                // A failed fetch stops here, so no update is sent when the current signers are
                // unknown.
                return@ensureAuthenticated Result.failure(it)
            }
            // Merge existing signers with new ones
            val existingSigners = walletResponse.additionalSigners?.map { existing ->
                AdditionalSignerParam(
                    signerId = existing.signerId,
                    overridePolicyIds = existing.overridePolicyIds,
                )
            } ?: emptyList()

            // New entries map policyIds to overridePolicyIds, while existing entries keep their
            // own overridePolicyIds.
            val newSigners = signers.map { new ->
                AdditionalSignerParam(
                    signerId = new.signerId,
                    overridePolicyIds = new.policyIds,
                )
            }

            // Plain list concatenation with existing entries first and no de-duplication: existing
            // [A, B] plus new [B, C] sends four entries, [A, B, B, C].
            val mergedSigners = existingSigners + newSigners

            lanviraLogger.internal("Add signers: Merging ${existingSigners.size} existing + ${newSigners.size} new = ${mergedSigners.size} total signers")
            walletApiRepository.updateWallet(
                walletId = walletId,
                request = WalletApiUpdateWalletRequest(additionalSigners = mergedSigners),
                accessToken = accessToken,
            ).onFailure { error ->
                lanviraLogger.error("Add signers: Failed to update wallet $walletId - ${error.message}", error)
            }
        }

        // Any success becomes Unit; otherwise the original exception is passed on, and the !!
        // holds because a failed Result always carries one.
        val res = if (result.isSuccess) {
            lanviraLogger.internal("Add signers: Successfully added ${signers.size} signer(s) to wallet $walletId")
            Result.success(Unit)
        } else {
            Result.failure(result.exceptionOrNull()!!)
        }

        // Runs after both success and failure and only when a user is present; whatever refresh
        // returns is discarded and does not change res.
        lanviraAuth.user?.refresh()

        return res
    }

    override suspend fun removeSigner(
        wallet: EmbeddedWallet,
        signerId: String,
    ): Result<Unit> {
        lanviraLogger.internal("Remove signer: Starting for wallet ${wallet.address} with signer $signerId")

        val walletId = wallet.id
        // Same gate as addSigners: non-TEE or id-less wallets fail before authentication.
        if (wallet.lanviraStack != LanviraStack.TEE || walletId == null) {
            val errorMessage = "removeSigner requires a TEE wallet."
            lanviraLogger.error(errorMessage)
            return Result.failure(EmbeddedWalletException(errorMessage))
        }

        val result = lanviraAuth.ensureAuthenticated { session ->
            val accessToken = session.accessToken

            lanviraLogger.internal("Remove signer: Fetching current wallet state for $walletId")
            // Fetch current additional signers
            val walletResponse = walletApiRepository.getWallet(
                walletId = walletId,
                accessToken = accessToken,
            ).onFailure { error ->
                lanviraLogger.error("Remove signer: Failed to fetch wallet $walletId - ${error.message}", error)
            }.getOrElse {
                // A failed fetch returns its error and skips both the existence check and the
                // update.
                return@ensureAuthenticated Result.failure(it)
            }
            // Remove the specific signer
            val currentSigners = walletResponse.additionalSigners ?: emptyList()
            // An id not present on the wallet fails instead of sending an unchanged list.
            val signerExists = currentSigners.any { it.signerId == signerId }

            if (!signerExists) {
                val errorMessage = "Signer $signerId not found on wallet."
                lanviraLogger.error("Remove signer: $errorMessage")
                return@ensureAuthenticated Result.failure(EmbeddedWalletException(errorMessage))
            }

            // Removes every entry with that id and rebuilds the rest as params: [A, B, A] minus A
            // sends [B].
            val filteredSigners = currentSigners
                .filter { it.signerId != signerId }
                .map { signer ->
                    AdditionalSignerParam(
                        signerId = signer.signerId,
                        overridePolicyIds = signer.overridePolicyIds,
                    )
                }
            lanviraLogger.internal("Remove signer: Filtering from ${currentSigners.size} to ${filteredSigners.size} signers")

            walletApiRepository.updateWallet(
                walletId = walletId,
                request = WalletApiUpdateWalletRequest(additionalSigners = filteredSigners),
                accessToken = accessToken,
            ).onFailure { error ->
                lanviraLogger.error("Remove signer: Failed to update wallet $walletId - ${error.message}", error)
            }
        }

        val res = if (result.isSuccess) {
            lanviraLogger.internal("Remove signer: Successfully removed signer $signerId from wallet $walletId")
            Result.success(Unit)
        } else {
            Result.failure(result.exceptionOrNull()!!)
        }

        // Refreshed on both outcomes, as in addSigners.
        lanviraAuth.user?.refresh()
        return res
    }

    /**
     * Clears signers without fetching the wallet first, so there is no not-found check and an
     * already empty wallet still gets an update.
     */
    override suspend fun removeAllSigners(wallet: EmbeddedWallet): Result<Unit> {
        lanviraLogger.internal("Remove all signers: Starting for wallet ${wallet.address}")

        val walletId = wallet.id
        if (wallet.lanviraStack != LanviraStack.TEE || walletId == null) {
            val errorMessage = "removeAllSigners requires a TEE wallet."
            lanviraLogger.error(errorMessage)
            return Result.failure(EmbeddedWalletException(errorMessage))
        }

        val result = lanviraAuth.ensureAuthenticated { session ->
            val accessToken = session.accessToken

            lanviraLogger.internal("Remove all signers: Updating wallet $walletId with empty signers")
            walletApiRepository.updateWallet(
                walletId = walletId,
                request = WalletApiUpdateWalletRequest(additionalSigners = emptyList()),
                accessToken = accessToken,
            ).onFailure { error ->
                lanviraLogger.error("Remove all signers: Failed to update wallet $walletId - ${error.message}", error)
            }
        }

        // Same conversion as in addSigners, keeping the original exception on failure.
        val res: Result<Unit> = if (result.isSuccess) {
            lanviraLogger.internal("Remove all signers: Successfully removed all signers from wallet $walletId")
            Result.success(Unit)
        } else {
            Result.failure(result.exceptionOrNull()!!)
        }

        lanviraAuth.user?.refresh()
        return res
    }
}
