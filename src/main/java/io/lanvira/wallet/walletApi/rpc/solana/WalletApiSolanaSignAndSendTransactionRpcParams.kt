/*
 * Serializable parameters for a Solana sign-and-send RPC call.
 */
package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Decoding fails when encoding is missing from the input, even though it has a base64 default.
 */
@Serializable
internal data class WalletApiSolanaSignAndSendTransactionRpcParams(
    val transaction: String,
    @Required val encoding: String = "base64",
)
