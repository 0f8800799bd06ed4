package io.lanvira.wallet.migration

import kotlinx.serialization.Serializable

/**
 * A root wallet offered for delegation.
 *
 * @property address Address of the wallet.
 * @property chainType Chain type of the wallet.
 * @property imported Whether the wallet was imported.
 */
@Serializable
public data class RootWalletForDelegation(
    val address: String,
    val chainType: String,
    val imported: Boolean,
)
