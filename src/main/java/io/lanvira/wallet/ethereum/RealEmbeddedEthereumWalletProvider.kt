/*
 * Routes Ethereum JSON-RPC requests for one embedded wallet. Methods that need the wallet's keys
 * go to the manager's wallet RPC call, along with the wallet details supplied when the provider
 * was created. All other methods go to the manager's generic JSON-RPC call. Chain switching is
 * passed straight to the manager.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

@Inject
class RealEmbeddedEthereumWalletProvider(
    @Assisted private val embeddedWalletDetails: EmbeddedWalletDetails,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val lanviraLogger: LanviraLogger
) : EmbeddedEthereumWalletProvider {

    // Methods that need the embedded wallet's keys; everything else goes to plain JSON-RPC
    private val walletRpcMethods =
        listOf(
            "eth_sign",
            "personal_sign",
            "secp256k1_sign",
            "eth_populateTransactionRequest",
            "eth_signTypedData_v4",
            "eth_signTransaction",
            "eth_sendTransaction",
        )

    override suspend fun request(request: EthereumRpcRequest): Result<EthereumRpcResponse> {
        lanviraLogger.internal("Received RPC request! method: ${request.method}")
        // The check is an exact, case-sensitive string match against the list. For example,
        // "eth_sendTransaction" takes the wallet path, while "eth_getBalance" falls through to
        // plain JSON-RPC.
        return if (walletRpcMethods.contains(request.method)) {
            embeddedWalletManager.ethereumRpc(embeddedWalletDetails, request)
        } else {
            embeddedWalletManager.performJsonRpc(request)
        }
    }

    override fun switchChain(chain: EthereumChain) {
        embeddedWalletManager.switchChain(chain)
    }
}
