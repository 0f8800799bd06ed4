/*
 * Turns wallet signing requests into Wallet API RPC calls and turns the replies back into SDK
 * response objects. For an Ethereum request, the method name picks a branch. The branch checks and
 * parses the string params, builds the matching `WalletApiRpcRequest` variant, and sends it
 * through `walletApi.rpc` with the wallet id and access token. Solana calls take raw bytes, which
 * are base64-encoded first. Every check returns `Result.failure` instead of throwing, and the only
 * state is the shared, read-only `jsonParser`.
 */
package io.lanvira.wallet.rpc

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaCluster.Companion.caip2
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import io.lanvira.wallet.walletApi.rpc.ethereum.EthereumTypedDataV4
import io.lanvira.wallet.walletApi.rpc.ethereum.UnsignedEthereumTransaction
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.toWalletApi
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcParams
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of WalletRpcExecutor that delegates to WalletApiRepository.
 *
 * This implementation handles the actual communication with the Wallet API for
 * all RPC operations, parsing JSON request parameters and converting responses
 * to the appropriate domain objects.
 */
@Inject
internal class RealWalletApiRpcExecutor(private val walletApi: WalletApiRepository) : WalletRpcExecutor {
    /**
     * Shared by every JSON decode in the Ethereum branches. `ignoreUnknownKeys` lets transactions
     * and typed data that carry extra fields still decode, so only missing or mistyped required
     * fields cause a parse failure.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    /**
     * Each branch follows the same order: validate the params, build the request, require the
     * wallet id, then call the API. Because of that order, a request with bad params and no wallet
     * id reports the param error. An unknown method name fails at once and the API is never
     * called.
     */
    override suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<EthereumRpcResponse> {
        // Every branch ends in a `return`, so the `when` is used as a statement; the value of the
        // function comes from those returns, not from the `when` itself.
        when (request.method) {
            "eth_sendTransaction" -> {
                // params[0] is the transaction as a JSON string.
                val txJson = request.params.firstOrNull()
                    ?: return Result.failure(
                        EmbeddedWalletException(
                            "eth_sendTransaction requires the transaction JSON string as its first parameter",
                        ),
                    )
                // The catch covers any `Exception` from decoding, including malformed JSON and
                // missing required fields. The parser's message is appended so the caller sees
                // which field failed.
                val unsigned = try {
                    jsonParser.decodeFromString(UnsignedEthereumTransaction.serializer(), txJson)
                } catch (e: Exception) {
                    return Result.failure(EmbeddedWalletException("Failed to parse transaction JSON for eth_sendTransaction: ${e.message}"))
                }
                val transaction = unsigned.toWalletApi()

                // The chain id comes first from the transaction's own `chainId`, and otherwise
                // from the wallet details, parsed as a decimal `Int`. For example, if the
                // transaction has no chainId and the details hold "8453", the result is 8453. If
                // the details hold "0x1", `toIntOrNull` gives null and the branch fails.
                val chainId =
                    unsigned.chainId?.number
                        ?: embeddedWalletDetails.chainId?.toIntOrNull()
                        ?: return Result.failure(
                            EmbeddedWalletException("Chain ID is required for eth_sendTransaction"),
                        )

                val params =
                    WalletApiEthereumSendTransactionRpcParams(transaction = transaction)
                // Only `eth_sendTransaction` attaches a CAIP-2 chain identifier to the request,
                // since this call broadcasts the transaction on a specific chain.
                val rpcRequest =
                    WalletApiRpcRequest.EthereumSendTransaction(params, WalletApiCAIP2.forEip155Chain(chainId))

                // The wallet id is only checked after parsing and chain resolution succeed.
                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_sendTransaction"))

                // `mapCatching` passes a failure from `rpc` through unchanged, and turns the
                // exception thrown for a mismatched response variant into a failure. On success
                // the returned data is the transaction hash, not a signature.
                return walletApi.rpc(rpcRequest, walletId, accessToken)
                    .mapCatching { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSendTransaction ->
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.hash,
                                )
                            else ->
                                throw EmbeddedWalletException(
                                    "Unexpected response type for eth_sendTransaction",
                                )
                        }
                    }
            }
            "eth_signTransaction" -> {
                // params[0] is the transaction as a JSON string.
                val txJson = request.params.firstOrNull()
                    ?: return Result.failure(
                        EmbeddedWalletException(
                            "eth_signTransaction requires the transaction JSON string as its first parameter",
                        ),
                    )
                // Parsed the same way as in `eth_sendTransaction`, with the same error handling.
                val unsigned = try {
                    jsonParser.decodeFromString(UnsignedEthereumTransaction.serializer(), txJson)
                } catch (e: Exception) {
                    return Result.failure(EmbeddedWalletException("Failed to parse transaction JSON for eth_signTransaction: ${e.message}"))
                }

                val params =
                    WalletApiEthereumSignTransactionRpcParams(transaction = unsigned.toWalletApi())
                // Unlike send, no chain identifier is attached here, so no chain id is resolved or
                // required for signing alone.
                val rpcRequest = WalletApiRpcRequest.EthereumSignTransaction(params)

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_signTransaction"))

                // On success the response data is the signed transaction from the API, not a hash.
                return walletApi.rpc(rpcRequest, walletId, accessToken)
                    .mapCatching { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSignTransaction ->
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signedTransaction,
                                )
                            else ->
                                throw EmbeddedWalletException(
                                    "Unexpected response type for eth_signTransaction",
                                )
                        }
                    }
            }
            "personal_sign" -> {
                // Only the first param is read, and any further params are ignored. Unlike
                // `eth_sign`, there is no count check.
                val message = request.params.firstOrNull()
                    ?: return Result.failure(EmbeddedWalletException("personal_sign requires a message parameter"))

                // A string that starts with "0x" and has only hex digits after it is sent as HEX
                // with the prefix stripped; anything else is sent unchanged as UTF8. For example,
                // "0xdeadbeef" becomes "deadbeef" with HEX, while "0xhello" fails the hex check
                // and goes out as the literal text "0xhello" with UTF8.
                val params =
                    WalletApiEthereumPersonalSignRpcParams(
                        message = if (isHexEncoded(message)) message.removePrefix("0x") else message,
                        encoding =
                            if (isHexEncoded(message)) {
                                WalletApiEthereumPersonalSignRpcParams.MessageEncoding.HEX
                            } else {
                                WalletApiEthereumPersonalSignRpcParams.MessageEncoding.UTF8
                            },
                    )
                val rpcRequest = WalletApiRpcRequest.EthereumPersonalSign(params)

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

                return walletApi.rpc(rpcRequest, walletId, accessToken)
                    .mapCatching { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumPersonalSign ->
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            else ->
                                throw EmbeddedWalletException(
                                    "Unexpected response type for personal_sign",
                                )
                        }
                    }
            }
            "eth_sign" -> {
                // params[0] is the address
                // params[1] is the hex-encoded message to sign bytes
                if (request.params.size != 2) {
                    // The count must be exactly two. Only `params[1]` is read; the signing key is
                    // chosen by the wallet id, not by the address in `params[0]`.
                    return Result.failure(
                        EmbeddedWalletException(
                            "eth_sign requires 2 parameters: [address, message]",
                        ),
                    )
                }

                val message = request.params[1]
                // The hex check runs before the length check, so a 66-character string with a
                // non-hex character reports this error, not a length error.
                if (!isHexEncoded(message)) {
                    return Result.failure(
                        EmbeddedWalletException(
                            "eth_sign requires a hex-encoded message parameter, got: $message",
                        ),
                    )
                }

                // Validate message length: must be exactly 32 bytes (64 hex characters)
                if (message.length != 66) { // 0x + 64 hex chars
                    // 66 is the "0x" prefix plus 64 hex digits. For example, a 63-digit value has
                    // length 65 and is rejected, even though it is valid hex.
                    return Result.failure(
                        EmbeddedWalletException(
                            "eth_sign message parameter must be a 32-byte hex string (66 chars with 0x prefix), got length ${message.length}",
                        ),
                    )
                }

                // The hash is sent with its "0x" prefix kept, unlike `personal_sign`. This uses
                // the same raw secp256k1 request as the `secp256k1_sign` branch, so nothing here
                // adds a message prefix before signing.
                val params = WalletApiEthereumSecp256k1SignRpcParams(hash = message)
                val rpcRequest = WalletApiRpcRequest.EthereumSecp256k1Sign(params)

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_sign"))

                return walletApi.rpc(rpcRequest, walletId, accessToken)
                    .mapCatching { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSecp256k1Sign ->
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            else ->
                                throw EmbeddedWalletException(
                                    "Unexpected response type for eth_sign",
                                )
                        }
                    }
            }
            "eth_signTypedData_v4" -> {
                // EIP-712 typed structured data signing
                // params[1] contains the JSON string typed data
                if (request.params.size != 2) {
                    // Exactly two params are required, and only the typed-data JSON in `params[1]`
                    // is used.
                    return Result.failure(
                        EmbeddedWalletException(
                            "eth_signTypedData_v4 requires only address and typedData JSON string parameters",
                        ),
                    )
                }

                val typedDataJson = request.params[1]
                val typedData = try {
                    // Decoding here means malformed typed data fails locally with the parser's
                    // message, before any network call.
                    jsonParser.decodeFromString(EthereumTypedDataV4.serializer(), typedDataJson)
                } catch (e: Exception) {
                    return Result.failure(EmbeddedWalletException("Failed to parse typedData JSON for eth_signTypedData_v4: ${e.message}"))
                }

                // Create the Wallet API RPC parameters
                val params = WalletApiEthereumSignTypedDataV4RpcParams(typedData = typedData)

                val rpcRequest = WalletApiRpcRequest.EthereumSignTypedDataV4(ethereumParams = params)

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_signTypedData_v4"))

                // Returns the signature string from the API when the response variant matches.
                return walletApi.rpc(rpcRequest, walletId, accessToken)
                    .mapCatching { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSignTypedDataV4 ->
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            else ->
                                throw EmbeddedWalletException(
                                    "Unexpected response type for eth_signTypedData_v4",
                                )
                        }
                    }
            }
            "secp256k1_sign" -> {
                // Raw hash signing (no prefix added)
                val hash = request.params.firstOrNull()
                    ?: return Result.failure(EmbeddedWalletException("secp256k1_sign requires a hash parameter"))

                // Unlike `eth_sign`, there is no length check. Any "0x"-prefixed string of hex
                // digits passes, and the API is left to judge whether its length is valid for a
                // hash.
                if (!isHexEncoded(hash)) {
                    return Result.failure(
                        EmbeddedWalletException(
                            "secp256k1_sign requires a hex-encoded hash parameter, got: $hash",
                        ),
                    )
                }

                // The hash is forwarded as received, prefix included.
                val params = WalletApiEthereumSecp256k1SignRpcParams(hash = hash)
                val rpcRequest = WalletApiRpcRequest.EthereumSecp256k1Sign(params)

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

                return walletApi.rpc(rpcRequest, walletId, accessToken)
                    .mapCatching { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSecp256k1Sign ->
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            else ->
                                throw EmbeddedWalletException(
                                    "Unexpected response type for secp256k1_sign",
                                )
                        }
                    }
            }
            else ->
                return Result.failure(
                    EmbeddedWalletException("Unsupported Ethereum RPC method: ${request.method}"),
                )
        }
    }

    /**
     * Rejects an empty message, base64-encodes the bytes, and asks the API to sign them; the
     * signature comes back as a string in the response.
     */
    override suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignMessageResponse> {
        // The empty check comes before the wallet id lookup, so an empty message is reported even
        // when the id is missing.
        if (message.isEmpty()) {
            return Result.failure(
                EmbeddedWalletException("Solana signMessage requires a non-empty message"),
            )
        }

        // `kotlin.io.encoding.Base64` is marked experimental, so the opt-in is placed on this
        // single declaration. `Base64` here is the default codec, which uses the standard alphabet
        // with padding.
        @OptIn(ExperimentalEncodingApi::class)
        val base64Message = Base64.encode(message)

        // The encoding flag tells the API that the message field holds base64 text, not UTF-8, so
        // arbitrary binary messages survive the trip.
        val params =
            WalletApiSolanaSignMessageRpcParams(
                message = base64Message,
                encoding = WalletApiSolanaSignMessageRpcParams.MessageEncoding.BASE64,
            )
        // A missing wallet id is reported only after the message has passed the empty check.
        val walletId =
            embeddedWalletDetails.id
                ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
        val rpcRequest = WalletApiRpcRequest.SolanaSignMessage(params)

        return walletApi.rpc(rpcRequest, walletId, accessToken)
            .mapCatching { response ->
                when (response) {
                    is WalletApiRpcResponse.SolanaSignMessage ->
                        SolanaSignMessageResponse(signature = response.data.signature)
                    else ->
                        throw EmbeddedWalletException(
                            "Unexpected response type for signMessage",
                        )
                }
            }
    }

    /**
     * Same pattern as message signing: reject empty input, base64-encode the serialized
     * transaction, and return the signed transaction the API gives back.
     */
    override suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse> {
        // An empty array fails here before any encoding or network call.
        if (transaction.isEmpty()) {
            return Result.failure(
                EmbeddedWalletException("Solana signTransaction requires a non-empty transaction"),
            )
        }

        // Same experimental-API opt-in and default base64 codec as in message signing.
        @OptIn(ExperimentalEncodingApi::class)
        val base64Transaction = Base64.encode(transaction)

        // Unlike the sign-message params, no encoding field is set; the transaction is always sent
        // as base64.
        val params = WalletApiSolanaSignTransactionRpcParams(transaction = base64Transaction)
        val walletId =
            embeddedWalletDetails.id
                ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
        val rpcRequest = WalletApiRpcRequest.SolanaSignTransaction(params)

        // A response of any other variant is turned into a failure by `mapCatching`.
        return walletApi.rpc(rpcRequest, walletId, accessToken)
            .mapCatching { response ->
                when (response) {
                    is WalletApiRpcResponse.SolanaSignTransaction ->
                        SolanaSignTransactionResponse(signedTransaction = response.data.signedTransaction)
                    else ->
                        throw EmbeddedWalletException(
                            "Unexpected response type for signTransaction",
                        )
                }
            }
    }

    /**
     * Signs and submits in a single API call, targeting the network given by `cluster`.
     */
    override suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<SolanaSignAndSendTransactionResponse> {
        // An empty transaction is rejected before the cluster is converted or any encoding is
        // done.
        if (transaction.isEmpty()) {
            return Result.failure(
                EmbeddedWalletException("Solana signAndSendTransaction requires a non-empty transaction"),
            )
        }

        // The cluster is converted to its CAIP-2 identifier, and that identifier goes with the
        // request so the API knows which Solana network to submit to.
        val caip2 = cluster.caip2()

        @OptIn(ExperimentalEncodingApi::class)
        val base64Transaction = Base64.encode(transaction)

        // Only the base64 transaction goes into the params; the network travels separately as the
        // CAIP-2 value.
        val params = WalletApiSolanaSignAndSendTransactionRpcParams(transaction = base64Transaction)
        val walletId =
            embeddedWalletDetails.id
                ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
        val rpcRequest = WalletApiRpcRequest.SolanaSignAndSendTransaction(params, caip2)

        // The `signature` field is filled from the response's `hash`. The CAIP-2 value also comes
        // from the response, so it reflects what the API reports, not the value computed above.
        return walletApi.rpc(rpcRequest, walletId, accessToken)
            .mapCatching { response ->
                when (response) {
                    is WalletApiRpcResponse.SolanaSignAndSendTransaction ->
                        SolanaSignAndSendTransactionResponse(
                            signature = response.data.hash,
                            caip2 = response.data.caip2,
                        )
                    else ->
                        throw EmbeddedWalletException(
                            "Unexpected response type for signAndSendTransaction",
                        )
                }
            }
    }

    /**
     * Checks if a string is hex-encoded by verifying it starts with "0x" and contains
     * only digits or the letters a-f, A-F.
     *
     * @param value The input string to check
     * @return true if the string is a valid hex-encoded string, false otherwise
     */
    private fun isHexEncoded(value: String): Boolean {
        // The prefix check is case-sensitive: "0X1f" returns false. After the prefix, upper- and
        // lowercase hex digits are both accepted, so "0x1aF" returns true and "0x1g" returns
        // false. `all` on an empty string is true, so a bare "0x" counts as hex.
        if (!value.startsWith("0x")) return false

        // Remove the prefix and check if all remaining characters are valid hex
        val hexPart = value.drop(2)
        return hexPart.all { char ->
            char.isDigit() || char in 'a'..'f' || char in 'A'..'F'
        }
    }

    /**
     * DI qualifier name for identifying this executor implementation.
     */
    companion object {
        /** DependencyInjection qualifier name for this implementation. */
        const val diQualifierName = "RealWalletApiRPCExecutor"
    }
}
