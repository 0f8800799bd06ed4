package io.lanvira.auth.internal

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.LanviraStack

/**
 * Returns the primary wallet to use for entropy information: the primary Ethereum wallet if it
 * exists, otherwise the primary Solana wallet, or null.
 */
internal fun List<InternalLinkedAccount>.primaryWalletForEntropyInfo(): InternalLinkedAccount.EmbeddedWalletAccount? =
    primaryEthereumWalletAccountOrNull() ?: primarySolanaWalletAccountOrNull()

/**
 * Returns the primary embedded Ethereum wallet account, if it exists.
 * Returns the wallet at hd_wallet_index 0, if it exists, or null.
 */
internal fun List<InternalLinkedAccount>.primaryEthereumWalletAccountOrNull(): InternalLinkedAccount.EmbeddedEthereumWalletAccount? =
    filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }

/**
 * Returns the primary embedded Solana wallet account, if it exists.
 * Returns the wallet at hd_wallet_index 0, if it exists, or null.
 */
internal fun List<InternalLinkedAccount>.primarySolanaWalletAccountOrNull(): InternalLinkedAccount.EmbeddedSolanaWalletAccount? =
    filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }

/**
 * Returns all embedded Ethereum wallet accounts.
 */
internal fun List<InternalLinkedAccount>.embeddedEthereumWalletAccounts(): List<InternalLinkedAccount.EmbeddedEthereumWalletAccount> =
    filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>()

/**
 * Returns all embedded Solana wallet accounts.
 */
internal fun List<InternalLinkedAccount>.embeddedSolanaWalletAccounts(): List<InternalLinkedAccount.EmbeddedSolanaWalletAccount> =
    filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>()

/**
 * Converts this wallet account to [EmbeddedWalletDetails], taking the entropy details from [entropyWallet].
 */
internal fun InternalLinkedAccount.EmbeddedWalletAccount.toEmbeddedWalletDetails(
    entropyWallet: InternalLinkedAccount.EmbeddedWalletAccount,
): EmbeddedWalletDetails =
    EmbeddedWalletDetails(
        id = this.id,
        address = this.address,
        chainId = this.chainId,
        recoveryMethod = this.recoveryMethod,
        hdWalletIndex = this.hdWalletIndex,
        chainType = chainTypeString,
        imported = this.imported,
        entropyWalletDetails = entropyWallet.toEntropyWalletDetails(),
    )

/**
 * Converts this linked account's wallet data to the public [EntropyWalletDetails] model.
 */
internal fun InternalLinkedAccount.EmbeddedWalletAccount.toEntropyWalletDetails(): EmbeddedWalletDetails.EntropyWalletDetails =
    EmbeddedWalletDetails.EntropyWalletDetails(
        address = this.address,
        entropyId = this.entropyId,
        entropyIdVerifier = this.entropyIdVerifier,
    )

/**
 * TEE only when recoveryMethod is exactly "lanvira-v2" and id is non-null. A "lanvira-v2" wallet
 * without an id, or any other or null recovery method, gets OnDevice.
 */
internal val InternalLinkedAccount.EmbeddedWalletAccount.lanviraStack: LanviraStack
    get() =
        if (recoveryMethod == "lanvira-v2" && this.id != null) {
            // Both conditions must hold. Clearing id on a "lanvira-v2" wallet moves it to OnDevice.
            LanviraStack.TEE
        } else {
            // This is the fallback for every other case, so newly added recovery methods land here
            // unless added above.
            LanviraStack.OnDevice
        }

/**
 * The wallet address doubles as the entropy id.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.entropyId: String
    get() = this.address

/**
 * Derives the verifier identifier for the wallet's chain type.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.entropyIdVerifier: String
    get() =
        when (this) {
            is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> "ethereum-address-verifier"
            is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> "solana-address-verifier"
        }

/**
 * Returns the chain type string for this linked account.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.chainTypeString: String
    get() =
        when (this) {
            is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> "ethereum"
            is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> "solana"
        }
