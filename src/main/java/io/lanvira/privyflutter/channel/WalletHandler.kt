/*
 * Connects Flutter method-channel calls for embedded wallet work to the current user held by
 * LanviraManager. onMethodCall reads the call's arguments on the calling thread and checks them
 * there. When a required argument is missing it replies INVALID_ARGUMENT at once. Otherwise it
 * hands the values to a private handler that launches a coroutine on the injected scope. That
 * handler reads the user, finds the wallet by exact address where one is needed, calls the wallet
 * or user API that returns a Result, and turns success or failure into a channel reply. The class
 * keeps no state between calls apart from the scope it is given.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.convertToSendOptions
import io.lanvira.privyflutter.helpers.convertToSolanaCluster
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeEthereumRpcResponse
import io.lanvira.privyflutter.helpers.serializeEthereumWallet
import io.lanvira.privyflutter.helpers.serializeSolanaWallet
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The injected scope decides where and how long the launched handlers run, and this class never
 * cancels it. The set passed to MethodHandler holds the same nine names that onMethodCall
 * dispatches on, so a new channel method must be added both here and in the when.
 */
class WalletHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(
    methods = setOf(
        CREATE_ETHEREUM_WALLET,
        CREATE_SOLANA_WALLET,
        ETH_SEND_RPC_REQUEST,
        SOLANA_SIGN_MESSAGE,
        SOLANA_SIGN_TRANSACTION,
        SOLANA_SIGN_AND_SEND_TRANSACTION,
        ADD_SIGNERS,
        REMOVE_SIGNER,
        REMOVE_ALL_SIGNERS
    )
) {
    /**
     * These strings are compared exactly against call.method, so they must match the names the
     * Dart side sends. Renaming one without changing the caller sends that call to notImplemented.
     */
    companion object {
        private const val CREATE_ETHEREUM_WALLET = "createEthereumWallet"
        private const val CREATE_SOLANA_WALLET = "createSolanaWallet"
        private const val ETH_SEND_RPC_REQUEST = "ethSendRpcRequest"
        private const val SOLANA_SIGN_MESSAGE = "solanaSignMessage"
        private const val SOLANA_SIGN_TRANSACTION = "solanaSignTransaction"
        private const val SOLANA_SIGN_AND_SEND_TRANSACTION = "solanaSignAndSendTransaction"
        private const val ADD_SIGNERS = "addSigners"
        private const val REMOVE_SIGNER = "removeSigner"
        private const val REMOVE_ALL_SIGNERS = "removeAllSigners"
    }

    /**
     * Every missing-argument check replies through result.error synchronously, before any
     * coroutine starts. Only work that reaches a handler replies later from inside a coroutine.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            CREATE_ETHEREUM_WALLET -> {
                // A missing or null allowAdditional falls back to false, so callers may leave it
                // out.
                val allowAdditional = call.argument<Boolean>("allowAdditional") ?: false
                handleCreateEthereumWallet(allowAdditional, result)
            }
            CREATE_SOLANA_WALLET -> {
                val allowAdditional = call.argument<Boolean>("allowAdditional") ?: false
                handleCreateSolanaWallet(allowAdditional, result)
            }
            ETH_SEND_RPC_REQUEST -> {
                val walletAddress = call.argument<String>("walletAddress")
                val method = call.argument<String>("method")
                // Only walletAddress and method are required. A missing params list becomes an
                // empty list, so a call like eth_accounts with no params still goes through.
                val params = call.argument<List<String>>("params") ?: emptyList()

                if (walletAddress != null && method != null) {
                    handleEthSendRpcRequest(walletAddress, method, params, result)
                } else {
                    result.error("INVALID_ARGUMENT", "walletAddress and method are required.", null)
                }
            }
            SOLANA_SIGN_MESSAGE -> {
                val message = call.argument<String>("message")
                val walletAddress = call.argument<String>("walletAddress")
                if (message != null && walletAddress != null) {
                    handleSolanaSignMessage(message, walletAddress, result)
                } else {
                    result.error(
                        "INVALID_ARGUMENT",
                        "Message and Wallet Address are required.",
                        null
                    )
                }
            }
            SOLANA_SIGN_TRANSACTION -> {
                // The channel delivers the bytes as a list of Numbers. toByte keeps only the low 8
                // bits of each one, so 255 becomes -1 and 256 becomes 0, and no range check
                // rejects out-of-range values.
                val transaction = call.argument<List<Number>>("transaction")
                val walletAddress = call.argument<String>("walletAddress")
                if (transaction != null && walletAddress != null) {
                    handleSolanaSignTransaction(
                        transaction.map { it.toByte() }.toByteArray(),
                        walletAddress,
                        result
                    )
                } else {
                    result.error(
                        "INVALID_ARGUMENT",
                        "Transaction and Wallet Address are required.",
                        null
                    )
                }
            }
            SOLANA_SIGN_AND_SEND_TRANSACTION -> {
                val transaction = call.argument<List<Number>>("transaction")
                val walletAddress = call.argument<String>("walletAddress")
                // cluster, rpcUrl and sendOptions are optional and are passed on as null when
                // absent. Only transaction and walletAddress are checked here.
                val cluster = call.argument<String>("cluster")
                val rpcUrl = call.argument<String>("rpcUrl")
                val sendOptions = call.argument<Map<String, Any?>>("sendOptions")

                if (transaction != null && walletAddress != null) {
                    handleSolanaSignAndSendTransaction(
                        transaction.map { it.toByte() }.toByteArray(),
                        walletAddress,
                        cluster,
                        rpcUrl,
                        sendOptions,
                        result
                    )
                } else {
                    result.error(
                        "INVALID_ARGUMENT",
                        "Transaction and Wallet Address are required.",
                        null
                    )
                }
            }
            ADD_SIGNERS -> {
                val walletAddress = call.argument<String>("walletAddress")
                // Each map in the list describes one signer. Its keys are only read later, in
                // handleAddSigners, so a malformed entry is reported as ADD_SIGNERS_ERROR rather
                // than INVALID_ARGUMENT.
                val signersData = call.argument<List<Map<String, Any>>>("signers")
                if (walletAddress != null && signersData != null) {
                    handleAddSigners(walletAddress, signersData, result)
                } else {
                    result.error("INVALID_ARGUMENT", "walletAddress and signers are required.", null)
                }
            }
            REMOVE_SIGNER -> {
                val walletAddress = call.argument<String>("walletAddress")
                val signerId = call.argument<String>("signerId")
                if (walletAddress != null && signerId != null) {
                    handleRemoveSigner(walletAddress, signerId, result)
                } else {
                    result.error("INVALID_ARGUMENT", "walletAddress and signerId are required.", null)
                }
            }
            REMOVE_ALL_SIGNERS -> {
                val walletAddress = call.argument<String>("walletAddress")
                if (walletAddress != null) {
                    handleRemoveAllSigners(walletAddress, result)
                } else {
                    result.error("INVALID_ARGUMENT", "walletAddress is required.", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Accepts either kind of embedded wallet and replies null on success. Errors are reported in
     * this order: no user, then no wallet at that address, then any failure from the signer API.
     */
    private fun handleAddSigners(walletAddress: String, signersData: List<Map<String, Any>>, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                // The manager and user are read inside the try. Any exception raised while
                // reaching them is posted under this method's error code instead of escaping the
                // coroutine.
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                // The Solana list is searched only when no Ethereum wallet matches. If the same
                // address appeared in both lists, the Ethereum wallet would be used.
                val wallet: EmbeddedWallet? = user.embeddedEthereumWallets.find { it.address == walletAddress }
                    ?: user.embeddedSolanaWallets.find { it.address == walletAddress }

                if (wallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No wallet found for the given address.")
                    return@launch
                }

                // The cast on signer_id throws when the key is missing or not a String, and the
                // catch below reports that as ADD_SIGNERS_ERROR. override_policy_ids uses a safe
                // cast, so a missing or non-list value becomes null instead of failing.
                val signersInput = signersData.map { 
                    SignerInput(
                        signerId = it["signer_id"] as String,
                        policyIds = it["override_policy_ids"] as? List<String>
                    )
                }
                // A failed Result is not thrown. onFailure turns it into a channel error using the
                // message from the Result's exception.
                wallet.addSigners(signersInput)
                    .onSuccess { result.postSuccess(null) }
                    .onFailure { error -> result.postError("ADD_SIGNERS_ERROR", error.message) }
            } catch (e: Exception) {
                result.postError("ADD_SIGNERS_ERROR", e.message)
            }
        }
    }

    /**
     * Uses the same Ethereum-then-Solana lookup as handleAddSigners, then removes one signer by
     * its id and replies null on success.
     */
    private fun handleRemoveSigner(walletAddress: String, signerId: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                val wallet: EmbeddedWallet? = user.embeddedEthereumWallets.find { it.address == walletAddress }
                    ?: user.embeddedSolanaWallets.find { it.address == walletAddress }

                if (wallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No wallet found for the given address.")
                    return@launch
                }

                wallet.removeSigner(signerId)
                    .onSuccess { result.postSuccess(null) }
                    .onFailure { error -> result.postError("REMOVE_SIGNER_ERROR", error.message) }
            } catch (e: Exception) {
                result.postError("REMOVE_SIGNER_ERROR", e.message)
            }
        }
    }

    /**
     * Same lookup again, then clears every signer from the matched wallet. No signer id is needed.
     */
    private fun handleRemoveAllSigners(walletAddress: String, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                val wallet: EmbeddedWallet? = user.embeddedEthereumWallets.find { it.address == walletAddress }
                    ?: user.embeddedSolanaWallets.find { it.address == walletAddress }

                if (wallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No wallet found for the given address.")
                    return@launch
                }

                wallet.removeAllSigners()
                    .onSuccess { result.postSuccess(null) }
                    .onFailure { error -> result.postError("REMOVE_ALL_SIGNERS_ERROR", error.message) }
            } catch (e: Exception) {
                result.postError("REMOVE_ALL_SIGNERS_ERROR", e.message)
            }
        }
    }

    /**
     * Looks only among Solana wallets, so an address that belongs to an Ethereum wallet gets
     * WALLET_NOT_FOUND here.
     */
    private fun handleSolanaSignMessage(
        message: String,
        walletAddress: String,
        result: MethodChannel.Result
    ) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                val solanaWallet = user.embeddedSolanaWallets.find { it.address == walletAddress }
                if (solanaWallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No Solana wallet found for the user.")
                    return@launch
                }

                // The message string goes to the provider as given. Whatever value the Result
                // carries is posted back without any serialize helper.
                solanaWallet.provider.signMessage(message)
                    .onSuccess { signature -> result.postSuccess(signature) }
                    .onFailure { error -> result.postError("SOLANA_SIGN_MESSAGE_ERROR", error.message) }
            } catch (e: Exception) {
                result.postError("SOLANA_SIGN_MESSAGE_ERROR", e.message)
            }
        }
    }

    /**
     * Takes bytes already converted in onMethodCall and does the same Solana-only lookup as
     * handleSolanaSignMessage.
     */
    private fun handleSolanaSignTransaction(
        transaction: ByteArray,
        walletAddress: String,
        result: MethodChannel.Result
    ) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                val solanaWallet = user.embeddedSolanaWallets.find { it.address == walletAddress }
                if (solanaWallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No Solana wallet found for the user.")
                    return@launch
                }

                // The provider's success value is posted back as it is. Unlike the Ethereum RPC
                // path, no conversion step runs before postSuccess.
                solanaWallet.provider.signTransaction(transaction)
                    .onSuccess { signature -> result.postSuccess(signature) }
                    .onFailure { error -> result.postError("SOLANA_SIGN_TRANSACTION_ERROR", error.message) }
            } catch (e: Exception) {
                result.postError("SOLANA_SIGN_TRANSACTION_ERROR", e.message)
            }
        }
    }

    /**
     * Signs and submits in one provider call. The target is chosen from the optional cluster name,
     * rpcUrl and send options.
     */
    private fun handleSolanaSignAndSendTransaction(
        transaction: ByteArray,
        walletAddress: String,
        cluster: String?,
        rpcUrl: String?,
        sendOptions: Map<String, Any?>?,
        result: MethodChannel.Result
    ) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                val solanaWallet = user.embeddedSolanaWallets.find { it.address == walletAddress }
                if (solanaWallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No Solana wallet found for the user.")
                    return@launch
                }

                // The cluster string may be null and is handed to convertToSolanaCluster
                // unchanged. sendOptions is converted only when present, so a missing map reaches
                // the provider as null.
                val clusterEnum = convertToSolanaCluster(cluster)
                val sendOptionsObj = sendOptions?.let { convertToSendOptions(it) }

                // The argument order here must match the provider's parameter order. Both rpcUrl
                // and sendOptionsObj may be null.
                solanaWallet.provider.signAndSendTransaction(
                    transaction,
                    clusterEnum,
                    rpcUrl,
                    sendOptionsObj
                )
                    .onSuccess { response -> result.postSuccess(response) }
                    .onFailure { error -> result.postError("SOLANA_SIGN_AND_SEND_TRANSACTION_ERROR", error.message) }
            } catch (e: Exception) {
                result.postError("SOLANA_SIGN_AND_SEND_TRANSACTION_ERROR", e.message)
            }
        }
    }

    /**
     * Needs only an authenticated user, not an existing wallet. allowAdditional is passed straight
     * to the user's create call.
     */
    private fun handleCreateEthereumWallet(allowAdditional: Boolean, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                // The new wallet is turned into a channel-friendly value by
                // serializeEthereumWallet before it is posted.
                user.createEthereumWallet(allowAdditional)
                    .onSuccess { newWallet -> result.postSuccess(serializeEthereumWallet(newWallet)) }
                    .onFailure { error -> result.error("WALLET_CREATION_ERROR", error.message, null) }
            } catch (e: Exception) {
                result.postError("WALLET_CREATION_ERROR", e.message)
            }
        }
    }

    /**
     * Mirrors handleCreateEthereumWallet for Solana. It uses the same WALLET_CREATION_ERROR code,
     * so the Dart side cannot tell the two chains apart by error code alone.
     */
    private fun handleCreateSolanaWallet(allowAdditional: Boolean, result: MethodChannel.Result) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                val user = lanvira.user
                if (user == null) {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                user.createSolanaWallet(allowAdditional)
                    .onSuccess { newWallet -> result.postSuccess(serializeSolanaWallet(newWallet)) }
                    .onFailure { e -> result.postError("WALLET_CREATION_ERROR", e.message) }
            } catch (e: Exception) {
                result.postError("WALLET_CREATION_ERROR", e.message)
            }
        }
    }
    /**
     * Looks only among Ethereum wallets, builds one RPC request from the method name and string
     * params, and posts the serialized response.
     */
    private fun handleEthSendRpcRequest(
        walletAddress: String,
        method: String,
        params: List<String>,
        result: MethodChannel.Result
    ) {
        coroutineScope.launch {
            try {
                val lanvira = LanviraManager.lanvira
                // The run block posts the error and then leaves the whole coroutine through
                // return@launch. Because of that, user is non-null from this line on without a
                // separate if check.
                val user = lanvira.user ?: run {
                    result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                    return@launch
                }

                // Address matching is exact string equality. An address that differs from the
                // stored one only in letter case will not be found.
                val ethereumWallet = user.embeddedEthereumWallets.find { it.address == walletAddress }
                if (ethereumWallet == null) {
                    result.postError("WALLET_NOT_FOUND", "No Ethereum wallet found for the given address.")
                    return@launch
                }

                // Create the RPC request
                val rpcRequest = EthereumRpcRequest(
                    method = method,
                    params = params
                )

                // Send the RPC request and serialize the response
                ethereumWallet.provider.request(rpcRequest)
                    .onSuccess { response -> result.postSuccess(serializeEthereumRpcResponse(response)) }
                    .onFailure { error -> result.postError("RPC_REQUEST_FAILED", error.message) }
            } catch (e: Exception) {
                // Exceptions thrown while building or sending the request share the
                // RPC_REQUEST_FAILED code with failed Results. A caller sees the same code either
                // way.
                result.postError("RPC_REQUEST_FAILED", e.message)
            }
        }
    }
}
