/*
 * Answers two Flutter method-channel calls that ask the signed-in user for an authorization
 * signature. One call builds a structured payload from named arguments, and the other signs raw
 * bytes. onMethodCall checks the arguments on the calling thread and replies with INVALID_ARGUMENT
 * right away if they are missing. Otherwise it hands off to a private method that launches a
 * coroutine on the supplied scope, reads the current user, and answers through postSuccess or
 * postError.
 */
package io.lanvira.privyflutter.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.privyflutter.helpers.postError
import io.lanvira.privyflutter.helpers.postSuccess
import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Kotlin implementation of [MethodHandler] for
 * authorization signature methods.
 * Extracts arguments and passes them to the current user from [LanviraManager].
 */
class AuthorizationSignatureHandler(private val coroutineScope: CoroutineScope) :
    MethodHandler(
        methods =
            setOf(
                GENERATE_AUTHORIZATION_SIGNATURE,
                GENERATE_AUTHORIZATION_SIGNATURE_FROM_BYTES,
            ),
    ) {
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            GENERATE_AUTHORIZATION_SIGNATURE -> {
                val version = call.argument<Int>("version")
                val url = call.argument<String>("url")
                val method = call.argument<String>("method")
                val headers = call.argument<Map<String, String>>("headers")
                val body = call.argument<String>("body")
                // All five arguments must be present. A null in any of them rejects the call
                // before a coroutine starts, so no user lookup happens.
                if (version == null || url == null || method == null || headers == null || body == null) {
                    result.error("INVALID_ARGUMENT", "version, url, method, headers, and body are required", null)
                    return
                }
                handleGenerateSignature(version, url, method, headers, body, result)
            }
            // The payload is the whole of call.arguments rather than a named key. For example, [1,
            // 255] becomes the bytes 1 and -1, because toByte keeps only the low 8 bits. An empty
            // list gives an empty array, which passes the null check below.
            GENERATE_AUTHORIZATION_SIGNATURE_FROM_BYTES -> {
                // The payload arrives as a list of numbers; convert it to a ByteArray.
                val payload: ByteArray? =
                    (call.arguments as? List<*>)?.let { list ->
                        ByteArray(list.size) { i ->
                            (list[i] as Number).toByte()
                        }
                    }
                // The payload is null only when call.arguments is not a list.
                if (payload == null) {
                    result.error("INVALID_ARGUMENT", "payload is required", null)
                    return
                }
                handleGenerateSignatureFromBytes(payload, result)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun handleGenerateSignature(
        version: Int,
        url: String,
        method: String,
        headers: Map<String, String>,
        bodyJson: String,
        result: MethodChannel.Result,
    ) {
        // onMethodCall returns as soon as this coroutine is launched, and the reply is posted
        // later from inside it.
        coroutineScope.launch {
            try {
                // The user is read when the coroutine runs, not when the call arrives. A sign-out
                // in between yields USER_NOT_AUTHENTICATED.
                val user =
                    LanviraManager.lanvira.user ?: run {
                        result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                        return@launch
                    }

                // The body string must decode to a JSON object. Text such as "[1]" or malformed
                // JSON throws here, and the catch reports it under the same code as a signing
                // failure.
                val bodyElement = Json.decodeFromString<JsonObject>(bodyJson)
                val payload =
                    WalletApiPayload(
                        version = version,
                        url = url,
                        method = method,
                        headers = headers,
                        body = bodyElement,
                    )

                // The signing call returns a Result. onSuccess and onFailure each run only for
                // their own case, so a failure is reported through throwable.message rather than
                // thrown.
                user
                    .generateAuthorizationSignature(
                        payload = payload,
                        serializer = WalletApiPayload.serializer(serializer()),
                    ).onSuccess { signature ->
                        result.postSuccess(signature)
                    }.onFailure { throwable ->
                        result.postError("GENERATE_AUTHORIZATION_SIGNATURE_ERROR", throwable.message)
                    }
            } catch (e: Exception) {
                // This catches exceptions from body decoding and from any other step that throws
                // instead of returning a failed Result.
                result.postError("GENERATE_AUTHORIZATION_SIGNATURE_ERROR", e.message)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun handleGenerateSignatureFromBytes(
        payload: ByteArray,
        result: MethodChannel.Result,
    ) {
        coroutineScope.launch {
            try {
                val user =
                    LanviraManager.lanvira.user ?: run {
                        result.postError("USER_NOT_AUTHENTICATED", "User is not authenticated.")
                        return@launch
                    }

                // The bytes are signed exactly as received, with no JSON decoding or payload
                // wrapping.
                user
                    .generateAuthorizationSignature(payload)
                    .onSuccess { signature -> result.postSuccess(signature) }
                    .onFailure { throwable ->
                        result.postError("GENERATE_AUTHORIZATION_SIGNATURE_ERROR", throwable.message)
                    }
            } catch (e: Exception) {
                result.postError("GENERATE_AUTHORIZATION_SIGNATURE_ERROR", e.message)
            }
        }
    }

    companion object {
        /**
         * These names also make up methods, so renaming one changes which calls reach this
         * handler.
         */
        private const val GENERATE_AUTHORIZATION_SIGNATURE = "generateAuthorizationSignature"
        private const val GENERATE_AUTHORIZATION_SIGNATURE_FROM_BYTES = "generateAuthorizationSignatureFromBytes"
    }
}
