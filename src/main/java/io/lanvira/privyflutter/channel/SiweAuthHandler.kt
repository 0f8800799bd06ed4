/*
 * Bridges Flutter method-channel calls for Sign-In with Ethereum to the SDK's `siwe` client, which
 * is reached through `LanviraManager.lanvira`. `onMethodCall` dispatches on four method names and
 * validates arguments synchronously, rejecting bad input at once with `INVALID_ARGUMENT`. Valid
 * calls go to a private handler, which launches a coroutine in the injected scope, calls the SDK
 * and folds its `Result` into `postSuccess` or `postError`. Each operation posts under its own
 * error code. Login, link and unlink return the user in the form produced by `serializeUser`.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.auth.siwe.SiweMessageParams
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.deserializeSiweMessageParams
import io.lanvira.privyflutter.helpers.deserializeWalletLoginMetadata
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.privyflutter.helpers.serializeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * MethodHandler for Siwe authentication operations.
 *
 * This class handles all Siwe-related method calls from Flutter,
 * including message generation, login, linking, and unlinking.
 */
internal class SiweAuthHandler(
    private val coroutineScope: CoroutineScope
) : MethodHandler(
    methods = setOf(
        SIWE_GENERATE_MESSAGE,
        SIWE_LOGIN,
        SIWE_LINK,
        SIWE_UNLINK
    )
) {
    /**
     * These strings are the channel method names. The same constants feed both the `MethodHandler`
     * set and the `when` branches, so changing one changes the name the Dart side must call.
     */
    companion object {
        private const val SIWE_GENERATE_MESSAGE = "generateSiweMessage"
        private const val SIWE_LOGIN = "siweLogin"
        private const val SIWE_LINK = "siweLink"
        private const val SIWE_UNLINK = "siweUnlink"
    }

    /**
     * Argument errors are answered synchronously here, while valid calls return right away and are
     * answered later from a coroutine. Each branch must either reply or hand `result` on, never
     * both.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            SIWE_GENERATE_MESSAGE -> {
                try {
                    // If the arguments are null or not a map, the cast throws and the catch below
                    // turns it into `INVALID_ARGUMENT`.
                    @Suppress("UNCHECKED_CAST")
                    val params = deserializeSiweMessageParams(call.arguments as Map<String, Any?>)
                    handleGenerateMessage(params, result)
                } catch (e: Exception) {
                    result.error("INVALID_ARGUMENT", "Invalid SIWE message parameters: ${e.message}", null)
                }
            }

            SIWE_LOGIN -> {
                // `message` and `signature` come from the same argument map that is later parsed
                // into params and metadata.
                val message = call.argument<String>("message")
                val signature = call.argument<String>("signature")

                // `isNullOrEmpty` rejects both a missing key and an empty string, for example
                // `signature = ""`, before any deserialization.
                if (message.isNullOrEmpty() || signature.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Message and signature are required", null)
                    // Returning here keeps the code from reaching the handler and replying a
                    // second time.
                    return
                }

                try {
                    @Suppress("UNCHECKED_CAST")
                    val params = deserializeSiweMessageParams(call.arguments as Map<String, Any?>)
                    @Suppress("UNCHECKED_CAST")
                    val metadata = deserializeWalletLoginMetadata(call.arguments as Map<String, Any?>)
                    handleLoginWithSiwe(message, signature, params, metadata, result)
                } catch (e: Exception) {
                    result.error("INVALID_ARGUMENT", "Invalid SIWE login parameters: ${e.message}", null)
                }
            }

            // Linking mirrors login step for step, differing only in the SDK call and the error
            // code it posts.
            SIWE_LINK -> {
                val message = call.argument<String>("message")
                val signature = call.argument<String>("signature")

                if (message.isNullOrEmpty() || signature.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Message and signature are required", null)
                    return
                }

                try {
                    @Suppress("UNCHECKED_CAST")
                    val params = deserializeSiweMessageParams(call.arguments as Map<String, Any?>)
                    @Suppress("UNCHECKED_CAST")
                    val metadata = deserializeWalletLoginMetadata(call.arguments as Map<String, Any?>)
                    handleLinkWithSiwe(message, signature, params, metadata, result)
                } catch (e: Exception) {
                    result.error("INVALID_ARGUMENT", "Invalid SIWE link parameters: ${e.message}", null)
                }
            }

            // Unlink needs only an address and does no map deserialization, so it has no try
            // block.
            SIWE_UNLINK -> {
                val address = call.argument<String>("address")

                if (address.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "Address is required", null)
                    return
                }

                handleUnlinkWithSiwe(address, result)
            }

            else -> {
                // Method names outside the four constants get the channel's not-implemented reply.
                result.notImplemented()
            }
        }
    }

    /**
     * Handles SIWE message generation.
     */
    private fun handleGenerateMessage(params: SiweMessageParams, result: MethodChannel.Result) {
        // `launch` returns immediately, so the channel reply is posted from the coroutine once the
        // SDK call finishes.
        coroutineScope.launch {
            try {
                val siweResult = LanviraManager.lanvira.siwe.generateMessage(params)

                // A failed `Result` carries the error message under `SIWE_GENERATE_MESSAGE_ERROR`.
                // The catch below handles exceptions thrown by the call rather than returned in
                // the `Result`.
                siweResult.fold(
                    onSuccess = { message ->
                        result.postSuccess(message)
                    },
                    onFailure = { error ->
                        result.postError("SIWE_GENERATE_MESSAGE_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("SIWE_GENERATE_MESSAGE_ERROR", e.message, null)
            }
        }
    }

    /**
     * Handles SIWE login.
     */
    private fun handleLoginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
        result: MethodChannel.Result
    ) {
        // The message and signature are passed unchanged, so the SDK receives the same text the
        // wallet signed.
        coroutineScope.launch {
            try {
                val siweResult = LanviraManager.lanvira.siwe.login(message, signature, params, metadata)

                // On success the user object is converted by `serializeUser` before posting,
                // because the channel replies with the serialized form.
                siweResult.fold(
                    onSuccess = { user ->
                        result.postSuccess(serializeUser(user))
                    },
                    onFailure = { error ->
                        result.postError("LOGIN_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("LOGIN_ERROR", e.message, null)
            }
        }
    }

    /**
     * Handles SIWE linking to authenticated account.
     */
    private fun handleLinkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
        result: MethodChannel.Result
    ) {
        // Linking acts on the already authenticated account, and both failure paths post
        // `SIWE_LINK_ERROR`.
        coroutineScope.launch {
            try {
                val siweResult = LanviraManager.lanvira.siwe.link(message, signature, params, metadata)

                siweResult.fold(
                    onSuccess = { user ->
                        result.postSuccess(serializeUser(user))
                    },
                    onFailure = { error ->
                        result.postError("SIWE_LINK_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                result.postError("SIWE_LINK_ERROR", e.message, null)
            }
        }
    }

    /**
     * Handles SIWE unlinking from authenticated account.
     */
    private fun handleUnlinkWithSiwe(
        address: String,
        result: MethodChannel.Result
    ) {
        // Only the address is forwarded, and the updated user is returned just as login and link
        // return it.
        coroutineScope.launch {
            try {
                val unlinkResult = LanviraManager.lanvira.siwe.unlink(address)

                unlinkResult.fold(
                    onSuccess = { user ->
                        result.postSuccess(serializeUser(user))
                    },
                    onFailure = { error ->
                        result.postError("UNLINK_ERROR", error.message, null)
                    }
                )
            } catch (e: Exception) {
                // Exceptions thrown by `unlink` share the `UNLINK_ERROR` code with `Result`
                // failures, so Dart cannot tell the two apart.
                result.postError("UNLINK_ERROR", e.message, null)
            }
        }
    }
}
