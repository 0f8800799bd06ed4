/*
 * Builds a JSON-RPC 2.0 sendTransaction request, posts it with no auth header through KtorWrapper
 * and turns the reply into a Result holding the signature string.
 */
package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.solana.SolanaCluster.Companion.rpcUrl
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.tatarka.inject.annotations.Inject

/**
 * Submits signed transactions with the Solana JSON-RPC sendTransaction method.
 */
@Inject
internal class RealSolanaRpcClient(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
) : SolanaRpcClient {

    override suspend fun sendTransaction(
        signedTransaction: String,
        cluster: SolanaCluster?,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<String> {
        // An explicit rpcUrl wins; otherwise the cluster's public URL, MainNet when none is given.
        val url = rpcUrl ?: (cluster ?: SolanaCluster.MainNet).rpcUrl()
        // Encoding is always base64, so signedTransaction must be base64. Each option is added
        // only when it is not null; for example, options with only maxRetries = 3 give
        // {"encoding":"base64","maxRetries":3}.
        val config = buildJsonObject {
            put("encoding", "base64")
            sendOptions?.skipPreflight?.let { put("skipPreflight", it) }
            sendOptions?.preflightCommitment?.let { put("preflightCommitment", it) }
            sendOptions?.maxRetries?.let { put("maxRetries", it) }
            sendOptions?.minContextSlot?.let { put("minContextSlot", it) }
        }
        val request = SolanaRpcRequest(
            method = "sendTransaction",
            params = buildJsonArray {
                // The params are positional: the transaction first, then the config object.
                add(JsonPrimitive(signedTransaction))
                add(config)
            },
            id = UUID.randomUUID().toString(),
            jsonrpc = "2.0",
        )

        val result: ApiResult<SolanaRpcResponse> =
            ktorWrapper.postResult(url = url, body = request, authType = AuthType.None)

        // Transport failures come from toResult. An RPC error object fails the call with its
        // message even when a result is present, and a reply with no result fails too; mapCatching
        // turns these throws into a failed Result.
        return result.toResult().mapCatching { response ->
            response.error?.let { error ->
                lanviraLogger.error("Solana sendTransaction failed: ${error.code} ${error.message}")
                throw EmbeddedWalletException(error.message)
            }
            response.result ?: throw EmbeddedWalletException("Solana sendTransaction returned no signature")
        }
    }
}
