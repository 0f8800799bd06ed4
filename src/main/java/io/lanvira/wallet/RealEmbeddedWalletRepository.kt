/*
 * Picks an RPC endpoint for the chain, wraps the caller's method and params in a JSON-RPC 2.0
 * envelope, posts it with no auth, and returns a Result. A custom chain supplies its own URL. A
 * supported chain gets one from getPreferredEndpointWithApiKeys. A JSON-RPC error, or a reply with
 * no result, becomes a failure carrying EmbeddedWalletException.
 */
package io.lanvira.wallet

import io.lanvira.di.LanviraAppId
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.ethereum.RpcUrls
import io.lanvira.wallet.ethereum.chainInfo
import java.util.UUID
import me.tatarka.inject.annotations.Inject

/**
 * Sends JSON-RPC requests that need no wallet keys straight to the chain's RPC endpoint.
 */
@Inject
internal class RealEmbeddedWalletRepository(
    private val ktorWrapper: KtorWrapper,
    private val logger: LanviraLogger,
    private val lanviraAppId: LanviraAppId,
) : EmbeddedWalletRepository {

    override suspend fun handleJsonRpc(
        request: EthereumRpcRequest,
        chain: EthereumChain,
    ): Result<EthereumRpcResponse> {
        // The elvis applies to the whole when. If no URL comes back, the method returns a failure
        // and makes no network call.
        val rpcUrl = when (chain) {
            is EthereumChain.Custom -> chain.rpcUrl
            is EthereumChain.SupportedEthereumChain -> chain.chainInfo().rpcUrls.getPreferredEndpointWithApiKeys(lanviraAppId)
        } ?: return Result.failure(EmbeddedWalletException("No RPC URL available for chain $chain"))

        // Each call gets a fresh random UUID as its id.
        val body = JsonRpcRequest(
            method = request.method,
            params = request.params,
            id = UUID.randomUUID().toString(),
            jsonrpc = "2.0",
        )
        val result: ApiResult<RpcResponseData> =
            ktorWrapper.postResult(url = rpcUrl, body = body, authType = AuthType.None)

        // mapCatching turns any exception thrown in the block into a failed Result. Transport
        // failures from toResult pass through unchanged.
        return result.toResult().mapCatching { response ->
            response.error?.let { error ->
                logger.error("JSON-RPC ${request.method} failed: ${error.code} ${error.message}")
                // The error is checked first, so it wins even when a result is also present.
                throw EmbeddedWalletException(error.message)
            }
            EthereumRpcResponse(
                method = request.method,
                data = response.result ?: throw EmbeddedWalletException("JSON-RPC ${request.method} returned no result"),
            )
        }
    }
}

// Prefers the Lanvira RPC, then Infura, then Blast, falling back to the default endpoint.
internal fun RpcUrls.getPreferredEndpointWithApiKeys(lanviraAppId: String): String? {
    // Only the first URL of each provider list is used. The app id goes in as a query parameter,
    // so "u" becomes "u/?lanviraAppId=id".
    lanvira?.urls?.firstOrNull()?.let {
        return "$it/?lanviraAppId=${lanviraAppId}"
    }
    infura?.urls?.firstOrNull()?.let {
        // Appends the fixed text INFURA_API_KEY as a path segment, and BLAST_API_KEY likewise
        // below.
        return "$it/INFURA_API_KEY"
    }
    blast?.urls?.firstOrNull()?.let {
        return "$it/BLAST_API_KEY"
    }
    // Returns null if the default list is empty, which makes handleJsonRpc fail.
    return default.urls.firstOrNull()
}
