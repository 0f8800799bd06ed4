/*
 * Sends each wallet operation as one authorized HTTP call through ktorWrapper, to a path built
 * from WalletsResource. It turns the ApiResult into a Kotlin Result and logs any failure before
 * returning that same Result. Nothing is kept between calls, and the access token is passed in
 * anew on every call.
 */
package io.lanvira.wallet.walletApi

import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import io.lanvira.wallet.walletApi.crud.WalletApiWalletResponse
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletApiRepository(
    private val ktorWrapper: KtorWrapper,
    private val logger: LanviraLogger,
) : WalletApiRepository {

    override suspend fun createWallet(
        createWalletRequest: WalletApiCreateRequest,
        accessToken: String,
    ): Result<WalletApiWalletResponse> {
        // POST to the wallets collection itself; no wallet id exists yet, so the new wallet's id
        // comes back in the response.
        val result: ApiResult<WalletApiWalletResponse> = ktorWrapper.postResult(
            resource = WalletsResource(),
            body = createWalletRequest,
            authType = AuthType.Authorization(accessToken),
        )
        // onFailure only logs and returns the same Result, so callers still receive the failure;
        // the chain type identifies which create failed.
        return result.toResult()
            .onFailure { logger.error("Wallet API: Failed to create ${createWalletRequest.chainType} wallet - ${it.message}", it) }
    }

    override suspend fun getWallet(
        walletId: String,
        accessToken: String,
    ): Result<WalletApiWalletResponse> {
        // GET on wallets/{walletId}, with no body.
        val result: ApiResult<WalletApiWalletResponse> = ktorWrapper.getResult(
            resource = WalletsResource.Id(walletId = walletId),
            authType = AuthType.Authorization(accessToken),
        )
        return result.toResult()
            .onFailure { logger.error("Wallet API: Failed to fetch wallet $walletId - ${it.message}", it) }
    }

    override suspend fun updateWallet(
        walletId: String,
        request: WalletApiUpdateWalletRequest,
        accessToken: String,
    ): Result<WalletApiWalletResponse> {
        // PATCH on the same wallets/{walletId} path that getWallet reads.
        val result: ApiResult<WalletApiWalletResponse> = ktorWrapper.patchResult(
            resource = WalletsResource.Id(walletId = walletId),
            body = request,
            authType = AuthType.Authorization(accessToken),
        )
        return result.toResult()
            .onFailure { logger.error("Wallet API: Failed to update wallet $walletId - ${it.message}", it) }
    }

    /**
     * The path is wallets/{walletId}/rpc, built by nesting Rpc inside Id inside WalletsResource.
     */
    override suspend fun rpc(
        request: WalletApiRpcRequest,
        walletId: String,
        accessToken: String,
    ): Result<WalletApiRpcResponse> {
        // Sent as the sealed base type, so the body carries its "method" discriminator.
        val result: ApiResult<WalletApiRpcResponse> = ktorWrapper.postResult<WalletsResource.Id.Rpc, WalletApiRpcRequest, WalletApiRpcResponse>(
            resource = WalletsResource.Id.Rpc(WalletsResource.Id(walletId = walletId)),
            body = request,
            authType = AuthType.Authorization(accessToken),
        )
        // As in the other methods, a failure is logged with the wallet id and passed back
        // unchanged.
        return result.toResult()
            .onFailure { logger.error("Wallet API: RPC on wallet $walletId failed - ${it.message}", it) }
    }
}
