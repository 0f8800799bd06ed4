/*
 * Models wallet RPC requests as a closed set of serializable variants, one for each Ethereum or
 * Solana signing or sending method. Each variant is encoded as a JSON object whose "method" field
 * names the variant and whose "params" field holds the chain-specific parameter object. Code that
 * only needs the payload reads the shared params property, which each variant fills from its own
 * typed field without adding anything to the JSON.
 */
package io.lanvira.wallet.walletApi.rpc

import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2Serializer
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON field "method" carries each subclass's SerialName, so decoding picks the variant from
 * that string, and a method value with no matching subclass cannot be decoded.
 */
@JsonClassDiscriminator("method")
@Serializable
internal sealed class WalletApiRpcRequest {

    /**
     * Typed as Any so generic code can reach any variant's payload; callers must cast it to the
     * concrete params type to use its fields.
     */
    abstract val params: Any

    @SerialName("personal_sign")
    @Serializable
    data class EthereumPersonalSign(
        @SerialName("params")
        val ethereumParams: WalletApiEthereumPersonalSignRpcParams,
    ) : WalletApiRpcRequest() {
        /**
         * Transient keeps this alias out of the JSON, so the payload appears once, written from
         * ethereumParams under the name "params".
         */
        @Transient
        override val params = ethereumParams
    }

    @SerialName("secp256k1_sign")
    @Serializable
    data class EthereumSecp256k1Sign(
        @SerialName("params")
        val ethereumParams: WalletApiEthereumSecp256k1SignRpcParams,
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = ethereumParams
    }

    @SerialName("eth_sendTransaction")
    @Serializable
    data class EthereumSendTransaction(
        @SerialName("params")
        val ethereumParams: WalletApiEthereumSendTransactionRpcParams,
        @Serializable(with = WalletApiCAIP2Serializer::class)
        val caip2: WalletApiCAIP2
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = ethereumParams
    }

    @SerialName("eth_signTransaction")
    @Serializable
    data class EthereumSignTransaction(
        @SerialName("params")
        val ethereumParams: WalletApiEthereumSignTransactionRpcParams,
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = ethereumParams
    }

    @SerialName("eth_signTypedData_v4")
    @Serializable
    data class EthereumSignTypedDataV4(
        @SerialName("params")
        val ethereumParams: WalletApiEthereumSignTypedDataV4RpcParams,
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = ethereumParams
    }

    /**
     * Solana method names carry no chain prefix, so they differ from the Ethereum ones only in
     * spelling, e.g. signTransaction versus eth_signTransaction.
     */
    @SerialName("signAndSendTransaction")
    @Serializable
    data class SolanaSignAndSendTransaction(
        @SerialName("params")
        val solanaParams: WalletApiSolanaSignAndSendTransactionRpcParams,
        val caip2: String
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = solanaParams
    }

    @SerialName("signMessage")
    @Serializable
    data class SolanaSignMessage(
        @SerialName("params")
        val solanaParams: WalletApiSolanaSignMessageRpcParams,
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = solanaParams
    }

    @SerialName("signTransaction")
    @Serializable
    data class SolanaSignTransaction(
        @SerialName("params")
        val solanaParams: WalletApiSolanaSignTransactionRpcParams,
    ) : WalletApiRpcRequest() {
        @Transient
        override val params = solanaParams
    }
}
