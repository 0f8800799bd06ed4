/*
 * Handles Flutter method-channel calls for four SIWS operations: generating a message, logging in,
 * linking and unlinking. onMethodCall checks and deserializes the call arguments synchronously,
 * and answers bad input at once with result.error and code INVALID_ARGUMENT. Valid calls go to a
 * private handler that launches the matching LanviraManager.lanvira.siws call in the injected
 * coroutine scope. Each handler reports the outcome through postSuccess or postError, using an
 * error code specific to that operation. Login, link and unlink reply with the user passed through
 * serializeUser, while message generation replies with the generated value as returned.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.auth.siws.SiwsMessageParams
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.deserializeSiwsMessageParams
import io.lanvira.privyflutter.helpers.deserializeWalletLoginMetadata
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The set given to MethodHandler lists the method names this handler accepts, taken from the
 * private constants in the companion object.
 */
class SiwsAuthHandler(private val coroutineScope: CoroutineScope) : MethodHandler(
    setOf(
        SIWS_GENERATE_MESSAGE,
        SIWS_LOGIN,
        SIWS_LINK,
        SIWS_UNLINK
    )
) {
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Any method name not matched below is answered with notImplemented.
        when (call.method) {
            SIWS_GENERATE_MESSAGE -> {
                try {
                    // The unchecked cast throws if the arguments are null or not a map, and
                    // deserialization may throw on bad fields. The catch turns either case into
                    // INVALID_ARGUMENT instead of letting it escape onMethodCall.
                    val messageParams = deserializeSiwsMessageParams(call.arguments as Map<String, Any?>)
                    handleGenerateMessage(messageParams, result)
                } catch (e: Exception) {
                    result.error("INVALID_ARGUMENT", "Invalid SIWS message parameters: ${e.message}", null)
                }
            }
            SIWS_LOGIN -> {
                val message = call.argument<String>("message")
                val signature = call.argument<String>("signature")

                // isNullOrEmpty rejects a missing value and an empty string alike, so a call with
                // message "" is refused before any deserialization runs.
                if (message.isNullOrEmpty() || signature.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Message and signature are required", null)
                } else {
                    try {
                        // The same argument map supplies the message, the signature, the message
                        // params and the wallet metadata, so the Flutter caller sends them all as
                        // keys of one map.
                        val messageParams = deserializeSiwsMessageParams(call.arguments as Map<String, Any?>)
                        val metadata = deserializeWalletLoginMetadata(call.arguments as Map<String, Any?>)
                        handleLoginWithSiws(message, signature, messageParams, metadata, result)
                    } catch (e: Exception) {
                        result.error("INVALID_ARGUMENT", "Invalid SIWS login parameters: ${e.message}", null)
                    }
                }
            }
            SIWS_LINK -> {
                val message = call.argument<String>("message")
                val signature = call.argument<String>("signature")

                if (message.isNullOrEmpty() || signature.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Message and signature are required", null)
                } else {
                    try {
                        val messageParams = deserializeSiwsMessageParams(call.arguments as Map<String, Any?>)
                        val metadata = deserializeWalletLoginMetadata(call.arguments as Map<String, Any?>)
                        handleLinkWithSiws(message, signature, messageParams, metadata, result)
                    } catch (e: Exception) {
                        result.error("INVALID_ARGUMENT", "Invalid SIWS link parameters: ${e.message}", null)
                    }
                }
            }
            SIWS_UNLINK -> {
                val address = call.argument<String>("address")

                // Unlink needs only an address and deserializes nothing, so no try block guards
                // this branch.
                if (address.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Address is required", null)
                } else {
                    handleUnlinkWithSiws(address, result)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun handleGenerateMessage(
        messageParams: SiwsMessageParams,
        result: MethodChannel.Result,
    ) {
        // launch returns at once, so onMethodCall finishes before the reply. The result is
        // answered later from the coroutine through postSuccess or postError.
        coroutineScope.launch {
            try {
                LanviraManager.lanvira.siws.generateMessage(messageParams)
                    .onSuccess {
                        result.postSuccess(it)
                    }.onFailure {
                        result.postError("SIWS_GENERATE_MESSAGE_ERROR", it.message, null)
                    }
            } catch (e: Exception) {
                // This catch handles exceptions thrown outside the returned Result, for example by
                // the call itself, and reports them with the same code as a failed Result.
                result.postError("SIWS_GENERATE_MESSAGE_ERROR", e.message, null)
            }
        }
    }

    private fun handleLoginWithSiws(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
        result: MethodChannel.Result,
    ) {
        coroutineScope.launch {
            try {
                LanviraManager.lanvira.siws.login(message, signature, params, metadata)
                    .onSuccess {
                        // The returned user is passed through serializeUser before it is sent back
                        // over the channel.
                        result.postSuccess(serializeUser(it))
                    }.onFailure {
                        result.postError("LOGIN_ERROR", it.message, null)
                    }
            } catch (e: Exception) {
                result.postError("LOGIN_ERROR", e.message, null)
            }
        }
    }

    private fun handleLinkWithSiws(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
        result: MethodChannel.Result,
    ) {
        coroutineScope.launch {
            try {
                LanviraManager.lanvira.siws.link(message, signature, params, metadata)
                    .onSuccess {
                        result.postSuccess(serializeUser(it))
                    }.onFailure {
                        result.postError("LINK_ERROR", it.message, null)
                    }
            } catch (e: Exception) {
                result.postError("LINK_ERROR", e.message, null)
            }
        }
    }

    private fun handleUnlinkWithSiws(
        address: String,
        result: MethodChannel.Result,
    ) {
        coroutineScope.launch {
            try {
                LanviraManager.lanvira.siws.unlink(address)
                    .onSuccess {
                        result.postSuccess(serializeUser(it))
                    }.onFailure {
                        result.postError("UNLINK_ERROR", it.message, null)
                    }
            } catch (e: Exception) {
                result.postError("UNLINK_ERROR", e.message, null)
            }
        }
    }

    /**
     * The values of these constants must equal the method names the Flutter side invokes, because
     * call.method is compared against them exactly.
     */
    private companion object {
        private const val SIWS_GENERATE_MESSAGE = "generateSiwsMessage"
        private const val SIWS_LOGIN = "siwsLogin"
        private const val SIWS_LINK = "siwsLink"
        private const val SIWS_UNLINK = "siwsUnlink"
    }
}
