/*
 * Declares one suspending call that answers an Ethereum JSON-RPC request for a given chain,
 * reporting the outcome as a Result.
 */
package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse

interface EmbeddedWalletRepository {
    suspend fun handleJsonRpc(request: EthereumRpcRequest, chain: EthereumChain): Result<EthereumRpcResponse>
}
