package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * This is an unsigned ethereum transaction.
 *
 * @property from 20 bytes - address of the sender.
 * @property to 20 bytes - address of the receiver.
 * @property gasLimit A scalar value equal to the maximum amount of gas that should be used in executing this transaction.
 * @property gasPrice A scalar value equal to the number of WEI to be paid per unit of gas for all computation costs
 * incurred as a result of the execution of this transaction.
 * @property value This is a scalar value equal to the number of Weis to be transferred to the message call’s recipient.
 * @property data This is an unlimited size byte array specifying the input data of the message call.
 * @property nonce A scalar value equal to the number of transactions sent from this address or, for accounts that have associated code,
 * the number of contract-creations made by the account.
 * @property chainId this is only required for EIP155 transaction.
 * @property type The EIP-2718 Typed Transaction Envelope.
 * */
@Serializable
data class UnsignedEthereumTransaction(
    val from: String? = null,
    val to: String? = null,
    @Serializable(QuantitySerializer::class)
    val nonce: Quantity? = null,
    @Serializable(QuantitySerializer::class)
    val gasLimit: Quantity? = null,
    @Serializable(QuantitySerializer::class)
    val gasPrice: Quantity? = null,
    val data: String? = null,
    @Serializable(QuantitySerializer::class)
    val value: Quantity? = null,
    @Serializable(QuantitySerializer::class)
    val chainId: Quantity? = null,
    val type: Int? = null,
    @Serializable(QuantitySerializer::class)
    val maxFeePerGas: Quantity? = null,
    @Serializable(QuantitySerializer::class)
    val maxPriorityFeePerGas: Quantity? = null,
)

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
