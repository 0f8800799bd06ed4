package io.lanvira.wallet.ethereum

/**
 * Chain description for EVM-compatible chains (ethereum, polygon, base, etc.)
 */
data class EthereumChainInfo(
    val chainId: Int,
    val name: String,
    val network: String,
    val nativeCurrency: NativeCurrency,
    val rpcUrls: RpcUrls,
    val blockExplorers: BlockExplorers,
    val contracts: Contracts? = null,
    val testnet: Boolean = false,
)
