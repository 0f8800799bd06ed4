/*
 * Serializable request whose method name defaults to signTransaction and is always encoded, even
 * when left at that default.
 */
package io.lanvira.wallet.rpc

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaSignTransactionRequest(
    @EncodeDefault
    override val method: String = "signTransaction",
    override val params: SolanaSignTransactionParams,
) : RpcRequestInfo
