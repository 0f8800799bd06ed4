/*
 * Serializable entry for one delegated wallet, identified by its address, chain type and integer
 * wallet index.
 */
package io.lanvira.wallet.migration

import kotlinx.serialization.Serializable

@Serializable
internal data class DelegatedWallet(
    val address: String,
    val chainType: String,
    val walletIndex: Int
)
