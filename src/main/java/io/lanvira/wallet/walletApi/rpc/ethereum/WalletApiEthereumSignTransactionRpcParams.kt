/*
 * Wraps the unsigned Ethereum transaction that is sent as the sign-transaction RPC params.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

@Serializable
internal data class WalletApiEthereumSignTransactionRpcParams(
    val transaction: WalletApiUnsignedEthereumTransaction
)
