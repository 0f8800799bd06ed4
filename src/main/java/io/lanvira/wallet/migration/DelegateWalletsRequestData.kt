/*
 * Serializable request payload that bundles an access token, the root wallet and the list of
 * wallets to delegate under it.
 */
package io.lanvira.wallet.migration

import kotlinx.serialization.Serializable

@Serializable
internal data class DelegateWalletsRequestData(
    val accessToken: String,
    val rootWallet: RootWalletForDelegation,
    val delegatedWallets: List<DelegatedWallet>
)
