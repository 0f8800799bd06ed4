package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.Serializable

/**
 * Response for the Solana sign message RPC request.
 *
 * @property signature The signature over the message
 */
@Serializable
internal data class WalletApiSolanaSignMessageRpcResponse(
    val signature: String,
)
