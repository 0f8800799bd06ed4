/*
 * Models the replies to wallet RPC calls as one sealed type that kotlinx.serialization decodes
 * polymorphically. The JSON field "method" picks the subclass by its serial name. Each subclass
 * carries the reply body for that call in a single data property, and the calls split into
 * Ethereum and Solana groups.
 */
package io.lanvira.wallet.walletApi.rpc

import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcResponse
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcResponse
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcResponseData
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcResponseData
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcResponse
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcResponse
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcResponse
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The discriminator key is "method" rather than the default "type", so {"method": "personal_sign",
 * "data": {...}} decodes to EthereumPersonalSign. A method value that matches no serial name below
 * makes decoding fail.
 */
@JsonClassDiscriminator("method")
@Serializable
internal sealed class WalletApiRpcResponse {
    /**
     * Serial names must equal the wire method strings, so renaming a Kotlin class is harmless but
     * changing a SerialName stops existing JSON from matching.
     */
    @Serializable
    @SerialName("secp256k1_sign")
    internal data class EthereumSecp256k1Sign(val data: WalletApiEthereumSecp256k1SignRpcResponse) : WalletApiRpcResponse()

    @Serializable
    @SerialName("personal_sign")
    internal data class EthereumPersonalSign(val data: WalletApiEthereumPersonalSignRpcResponse) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_signTypedData_v4")
    internal data class EthereumSignTypedDataV4(val data: WalletApiEthereumSignTypedDataV4RpcResponse) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_signTransaction")
    internal data class EthereumSignTransaction(val data: WalletApiEthereumSignTransactionRpcResponseData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_sendTransaction")
    internal data class EthereumSendTransaction(val data: WalletApiEthereumSendTransactionRpcResponseData) : WalletApiRpcResponse()

    /**
     * The Solana serial names have no chain prefix, so they must stay distinct from the Ethereum
     * ones above, because duplicate serial names in a sealed hierarchy make building its
     * serializer fail.
     */
    @Serializable
    @SerialName("signTransaction")
    internal data class SolanaSignTransaction(val data: WalletApiSolanaSignTransactionRpcResponse) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signAndSendTransaction")
    internal data class SolanaSignAndSendTransaction(val data: WalletApiSolanaSignAndSendTransactionRpcResponse) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signMessage")
    internal data class SolanaSignMessage(val data: WalletApiSolanaSignMessageRpcResponse) : WalletApiRpcResponse()
}
