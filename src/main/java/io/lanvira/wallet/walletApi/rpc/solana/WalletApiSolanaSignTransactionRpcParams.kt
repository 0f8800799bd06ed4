package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Params object for the sign transaction Solana method.
 *
 * @property transaction - The transaction to sign.
 * @property encoding - The encoding of the transaction; always serialized and required when decoding.
 */
@Serializable
internal data class WalletApiSolanaSignTransactionRpcParams(
    val transaction: String,
    @Required
    val encoding: String = "base64",
)
