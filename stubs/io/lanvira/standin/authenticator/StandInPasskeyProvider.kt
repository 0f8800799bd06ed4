// Stand-in for the device's passkey authenticator (on a phone: the credential provider, e.g. Google
// Password Manager). androidx.credentials loads it the way it loads any provider: from the
// androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data of a <service> in the app's package (the start
// installs that service on the device, not the app's manifest), built with its (Context) constructor,
// when the device's framework credential service is absent.
// It answers the registration and assertion requests it is given (WebAuthn JSON): it makes an ES256
// key pair and a credential id per registration and keeps them (process-wide, as a device keeps its
// passkeys), and signs assertions for the relying party the request names.
package io.lanvira.standin.authenticator

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.NotSupportedError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Suppress("unused") // built by androidx.credentials from the service's meta-data
class StandInPasskeyProvider(private val context: Context) : CredentialProvider {

    /** A passkey this authenticator holds. */
    private class Passkey(val id: ByteArray, val rpId: String, val userHandle: String, val keys: KeyPair) {
        var signCount = 0
    }

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = Json.parseToJsonElement((request as CreatePublicKeyCredentialRequest).requestJson).jsonObject
        if (options["pubKeyCredParams"]!!.jsonArray.none { (it.jsonObject["alg"] as JsonPrimitive).intOrNull == ES256 }) {
            return executor.execute { callback.onError(CreatePublicKeyCredentialDomException(NotSupportedError(), "Only ES256 is supported")) }
        }
        val rpId = options["rp"]!!.jsonObject.text("id")!!
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val passkey = Passkey(ByteArray(16).also { random.nextBytes(it) }, rpId, options["user"]!!.jsonObject.text("id")!!, keys)
        synchronized(passkeys) { passkeys += passkey }

        val point = (keys.public as ECPublicKey).w
        val coseKey = cbor(mapOf(1 to 2, 3 to ES256, -1 to 1, -2 to point.affineX.unsigned32(), -3 to point.affineY.unsigned32()))
        val authData = authenticatorData(rpId, FLAGS_UP_UV or FLAG_AT, 0) +
            ByteArray(16) + byteArrayOf(0, passkey.id.size.toByte()) + passkey.id + coseKey
        val clientData = clientDataJson("webauthn.create", options.text("challenge")!!)
        val json = credentialJson(passkey) {
            put("clientDataJSON", b64(clientData))
            put("attestationObject", b64(cbor(mapOf("fmt" to "none", "attStmt" to emptyMap<String, Any>(), "authData" to authData))))
            putJsonArray("transports") { add(JsonPrimitive("internal")); add(JsonPrimitive("hybrid")) }
            put("publicKeyAlgorithm", ES256)
            put("publicKey", b64(keys.public.encoded))
            put("authenticatorData", b64(authData))
        }
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(json)) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        val options = option?.let { Json.parseToJsonElement(it.requestJson).jsonObject }
        val rpId = options?.text("rpId")
        // An empty or absent allow list lets any passkey of the relying party answer (discoverable credentials).
        val allowed = (options?.get("allowCredentials") as? JsonArray)?.mapNotNull { it.jsonObject.text("id") }.orEmpty()
        val passkey = synchronized(passkeys) {
            passkeys.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || b64(it.id) in allowed) }
        } ?: return executor.execute { callback.onError(NoCredentialException("No passkey for $rpId")) }

        passkey.signCount++
        val authData = authenticatorData(passkey.rpId, FLAGS_UP_UV, passkey.signCount)
        val clientData = clientDataJson("webauthn.get", options!!.text("challenge")!!)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keys.private)
            update(authData + sha256(clientData))
            sign()
        }
        val json = credentialJson(passkey) {
            put("clientDataJSON", b64(clientData))
            put("authenticatorData", b64(authData))
            put("signature", b64(signature))
            put("userHandle", passkey.userHandle)
        }
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(json))) }
    }

    /** Signing out keeps the passkeys: there is no credential state to clear. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    /**
     * The client data the platform hashes into each signature. Its origin names the calling app: Android
     * hashes the app's signing certificate, and as the app runs unsigned here its package name stands in.
     */
    private fun clientDataJson(type: String, challenge: String): ByteArray = buildJsonObject {
        put("type", type)
        put("challenge", challenge)
        put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName.encodeToByteArray())))
        put("androidPackageName", context.packageName)
    }.toString().encodeToByteArray()

    private fun credentialJson(passkey: Passkey, response: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String =
        buildJsonObject {
            put("id", b64(passkey.id))
            put("rawId", b64(passkey.id))
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            putJsonObject("response", response)
            putJsonObject("clientExtensionResults") {}
        }.toString()

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        private const val ES256 = -7
        private const val FLAGS_UP_UV = 0x05
        private const val FLAG_AT = 0x40
        private val random = SecureRandom()
        private val passkeys = mutableListOf<Passkey>()

        private fun authenticatorData(rpId: String, flags: Int, signCount: Int) =
            sha256(rpId.encodeToByteArray()) + flags.toByte() + BigInteger.valueOf(signCount.toLong()).unsigned(4)

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun BigInteger.unsigned(size: Int) = toByteArray().takeLast(size).toByteArray().let { ByteArray(size - it.size) + it }

        private fun BigInteger.unsigned32() = unsigned(32)

        /** CBOR (RFC 8949) of the values an attestation object holds: ints, byte and text strings, maps. */
        private fun cbor(value: Any): ByteArray = ByteArrayOutputStream().also { out ->
            fun head(major: Int, n: Long) {
                when {
                    n < 24 -> out.write(major shl 5 or n.toInt())
                    n < 256 -> { out.write(major shl 5 or 24); out.write(n.toInt()) }
                    else -> { out.write(major shl 5 or 25); out.write((n shr 8).toInt()); out.write(n.toInt() and 0xff) }
                }
            }
            when (value) {
                is Int -> if (value >= 0) head(0, value.toLong()) else head(1, -1L - value)
                is ByteArray -> { head(2, value.size.toLong()); out.write(value) }
                is String -> value.encodeToByteArray().let { head(3, it.size.toLong()); out.write(it) }
                is Map<*, *> -> { head(5, value.size.toLong()); value.forEach { (k, v) -> out.write(cbor(k!!)); out.write(cbor(v!!)) } }
                else -> error("No CBOR for $value")
            }
        }.toByteArray()
    }
}
