package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.migration.DelegatedWallet
import io.lanvira.wallet.migration.RootWalletForDelegation

/**
 * Keeps the imported flag; the HD wallet index is not carried.
 */
internal fun EmbeddedWalletDetails.toRootWalletForDelegation() = RootWalletForDelegation(address, chainType, imported)

/**
 * Keeps the HD wallet index; the imported flag is not carried.
 */
internal fun EmbeddedWalletDetails.toDelegatedWallet() = DelegatedWallet(address, chainType, hdWalletIndex)

/**
 * The wallet mode this handler serves, as the app config names it; the page reads it through
 * getLanviraMode.
 */
internal const val LANVIRA_MODE = "legacy-embedded-wallets-only"
