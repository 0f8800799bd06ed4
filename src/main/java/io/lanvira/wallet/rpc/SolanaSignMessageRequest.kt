/*
 * Builds a signMessage RPC request; EncodeDefault makes kotlinx still write the default method
 * name into the output.
 */
package io.lanvira.wallet.rpc

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaSignMessageRequest(
    @EncodeDefault
    override val method: String = "signMessage",
    override val params: SolanaSignMessageParams
): RpcRequestInfo
