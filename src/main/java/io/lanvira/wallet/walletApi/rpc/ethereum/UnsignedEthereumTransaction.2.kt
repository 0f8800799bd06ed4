package io.lanvira.wallet.walletApi.rpc.ethereum

/**
 * Numeric fields go out as their hexString and chainId as its number; null fields stay null.
 */
@OptIn(ExperimentalStdlibApi::class)
internal fun UnsignedEthereumTransaction.toWalletApi() = WalletApiUnsignedEthereumTransaction(
    from = from,
    to = to,
    nonce = nonce?.hexString,
    gasLimit = gasLimit?.hexString,
    gasPrice = gasPrice?.hexString,
    data = data,
    value = value?.hexString,
    chainId = chainId?.number,
    type = type,
    maxFeePerGas = maxFeePerGas?.hexString,
    maxPriorityFeePerGas = maxPriorityFeePerGas?.hexString,
)
