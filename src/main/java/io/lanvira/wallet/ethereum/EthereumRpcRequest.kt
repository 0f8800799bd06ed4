/*
 * Describes a wallet RPC call as a method name plus positional string parameters. Companion
 * factories fix the method string and the parameter order for each signing or transaction call, so
 * callers never assemble the list by hand.
 */
package io.lanvira.wallet.ethereum

data class EthereumRpcRequest(
    val method: String,
    val params: List<String>
) {
    companion object {

        /**
         * The message comes first and the address second, which is the reverse of ethSign.
         */
        fun personalSign(message: String, address: String): EthereumRpcRequest {
            return EthereumRpcRequest(
                method = "personal_sign",
                params = listOf(message, address)
            )
        }

        fun secp256k1Sign(hash: String): EthereumRpcRequest {
            return EthereumRpcRequest(
                method = "secp256k1_sign",
                params = listOf(hash)
            )
        }

        /**
         * The address comes first, then the message; swapping the two arguments would silently
         * build a different request.
         */
        fun ethSign(address: String, message: String): EthereumRpcRequest {
            return EthereumRpcRequest(
                method = "eth_sign",
                params = listOf(address, message)
            )
        }

        /**
         * The typed data is passed as one JSON string and is not parsed or checked here.
         */
        fun ethSignTypedDataV4(address: String, typedDataJson: String): EthereumRpcRequest {
            return EthereumRpcRequest(
                method = "eth_signTypedData_v4",
                params = listOf(address, typedDataJson)
            )
        }

        fun ethSignTransaction(transactionJson: String): EthereumRpcRequest {
            return EthereumRpcRequest(
                method = "eth_signTransaction",
                params = listOf(transactionJson)
            )
        }

        fun ethSendTransaction(transactionJson: String): EthereumRpcRequest {
            return EthereumRpcRequest(
                method = "eth_sendTransaction",
                params = listOf(transactionJson)
            )
        }
    }
}
