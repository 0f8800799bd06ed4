/*
 * Builds a WalletRpcExecutor for the given embedded wallet details, suspending while it does so.
 */
package io.lanvira.wallet.rpc

import io.lanvira.wallet.EmbeddedWalletDetails

internal interface WalletRpcExecutorFactory {
    suspend fun create(embeddedWalletDetails: EmbeddedWalletDetails): WalletRpcExecutor
}
