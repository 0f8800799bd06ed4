package io.lanvira.wallet.walletApi

import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import io.lanvira.wallet.walletApi.crud.WalletApiWalletResponse
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse

/**
 * Calls the Wallet API on behalf of the signed-in user. Every call is authorized with the user's
 * access token, and failures come back inside the Result.
 */
internal interface WalletApiRepository {
    suspend fun createWallet(
        createWalletRequest: WalletApiCreateRequest,
        accessToken: String,
    ): Result<WalletApiWalletResponse>

    suspend fun getWallet(
        walletId: String,
        accessToken: String,
    ): Result<WalletApiWalletResponse>

    suspend fun updateWallet(
        walletId: String,
        request: WalletApiUpdateWalletRequest,
        accessToken: String,
    ): Result<WalletApiWalletResponse>

    suspend fun rpc(
        request: WalletApiRpcRequest,
        walletId: String,
        accessToken: String,
    ): Result<WalletApiRpcResponse>
}
