package io.lanvira.wallet.rpc

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault keeps "method" in the output even when defaults are omitted.
 */
@Serializable
internal data class SolanaSignMessageRequest(
    @EncodeDefault
    val method: String = "signMessage",
    val params: SolanaSignMessageParams
): RpcRequestInfo
