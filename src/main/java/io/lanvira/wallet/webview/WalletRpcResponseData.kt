/*
 * Serializable wallet RPC result that pairs a wallet address with the called method and its typed,
 * non-null data.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
data class WalletRpcResponseData<T : Any>(
    val address: String,
    val response: Response<T>,
) {
    @Serializable
    data class Response<T : Any>(
        val method: String,
        val data: T,
    )
}
