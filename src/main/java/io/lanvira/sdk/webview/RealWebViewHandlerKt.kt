package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.migration.DelegatedWallet
import io.lanvira.wallet.migration.RootWalletForDelegation

/**
 * Keeps the imported flag; the HD wallet index is not carried.
 */
fun EmbeddedWalletDetails.toRootWalletForDelegation() = RootWalletForDelegation(address, chainType, imported)

/**
 * Keeps the HD wallet index; the imported flag is not carried.
 */
fun EmbeddedWalletDetails.toDelegatedWallet() = DelegatedWallet(address, chainType, hdWalletIndex)
