/*
 * Groups RPC endpoint sets: default and public are required, and every named alternative defaults
 * to null.
 */
package io.lanvira.wallet.ethereum

data class RpcUrls(
    val default: RpcUrl,
    val public: RpcUrl,
    val blast: RpcUrl? = null,
    val alchemy: RpcUrl? = null,
    val infura: RpcUrl? = null,
    val lanvira: RpcUrl? = null,
)
