/*
 * Sends Ethereum RPC requests, returning a Result, and switches the target chain.
 */
package io.lanvira.wallet.ethereum

public interface EmbeddedEthereumWalletProvider {
    public suspend fun request(
        request: EthereumRpcRequest,
    ): Result<EthereumRpcResponse>

    public fun switchChain(chain: EthereumChain)
}
