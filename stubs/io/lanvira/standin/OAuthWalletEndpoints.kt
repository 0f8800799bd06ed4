// Stand-in for the hosted sign-in service's OAuth and wallet-message endpoints (production:
// https://auth.lanvira.io/api/v1/): oauth/init, oauth/authenticate, oauth/link, oauth/unlink with the
// providers' authorize pages (/provider/{provider}/authorize, answering {"location": redirect} where a
// real provider answers a 302), and Sign-In With Ethereum / Solana (siwe/..., siws/...). OAuth checks
// the PKCE code_verifier against the code_challenge and the state_code against the authorization
// request; SIWE/SIWS check that the message carries a nonce issued for its address and that the
// signature is the address's (personal_sign secp256k1 recovery; Ed25519).
package io.lanvira.standin

import java.math.BigInteger
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.math.ec.ECPoint

class OAuthWalletEndpoints(private val state: SignInState) {

    /** An oauth/init request, kept under its state code until its authorization code is redeemed. */
    private class OAuthRequest(val provider: String, val redirectUri: String, val codeChallenge: String)

    /** A code the provider page gave for the request [stateCode], signed in as [login]. */
    private class OAuthCode(val stateCode: String, val provider: String, val login: String)

    private class Nonce(val address: String, val expiresAt: Instant)

    private val oauthRequests = mutableMapOf<String, OAuthRequest>()
    private val oauthCodes = mutableMapOf<String, OAuthCode>()
    private val nonces = mutableMapOf<String, Nonce>()

    fun install(router: StandInRouter) = with(router) {
        post("oauth/init") { request ->
            val provider = request.string("provider").lowercase()
            if (provider !in PROVIDERS) throw StandInError(400, "invalid_data", "Unknown OAuth provider $provider")
            val stateCode = request.string("stateCode")
            val redirectUri = request.string("redirectUri")
            val challenge = request.string("codeChallenge")
            oauthRequests[stateCode] = OAuthRequest(provider, redirectUri, challenge)
            val query = listOf(
                "client_id" to request.header("lanvira-app-id").orEmpty(),
                "response_type" to "code",
                "redirect_uri" to redirectUri,
                "state" to stateCode,
                "code_challenge" to challenge,
                "code_challenge_method" to "S256",
            ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
            jsonOf("url" to "http://${request.header("host")}/provider/$provider/authorize?$query")
        }

        // The provider's page: the user signs in as login_hint and is sent back to redirect_uri.
        get("/provider/{provider}/authorize") { request ->
            val stateCode = request.query["state"].orEmpty()
            val pending = oauthRequests[stateCode]
            if (pending == null || pending.provider != request.params["provider"] ||
                pending.redirectUri != request.query["redirect_uri"] || pending.codeChallenge != request.query["code_challenge"]
            ) {
                throw StandInError(400, "invalid_request", "No such authorization request")
            }
            val login = request.query["login_hint"]?.takeIf { it.isNotBlank() } ?: "user@${pending.provider}.example"
            val code = StandInJwt.randomId(16)
            oauthCodes[code] = OAuthCode(stateCode, pending.provider, login)
            val query = "code=$code&state=${URLEncoder.encode(stateCode, Charsets.UTF_8)}"
            jsonOf("location" to "${pending.redirectUri}${if ('?' in pending.redirectUri) '&' else '?'}$query")
        }

        post("oauth/authenticate") { request ->
            val (user, isNew) = state.loginUser(redeem(request))
            state.startSession(user, request, isNew)
        }

        post("oauth/link") { request ->
            val user = state.requireUser(request)
            state.link(user, redeem(request))
            state.userJson(user)
        }

        post("oauth/unlink") { request ->
            val user = state.requireUser(request)
            val provider = request.string("provider").lowercase()
            state.unlink(user, accountType(provider), request.string("subject"))
            state.userJson(user)
        }

        listOf("siwe", "siws").forEach { chain -> installWallet(chain) }
    }

    private fun StandInRouter.installWallet(chain: String) {
        post("$chain/init") { request ->
            val address = request.string("address")
            val nonce = StandInJwt.randomId(16)
            val expiresAt = Instant.now().plusSeconds(NONCE_LIFETIME_SECONDS)
            nonces[nonce] = Nonce(walletKey(chain, address), expiresAt)
            jsonOf("nonce" to nonce, "address" to address, "expires_at" to expiresAt.toString())
        }

        post("$chain/authenticate") { request ->
            val (user, isNew) = state.loginUser(verifyWallet(chain, request))
            state.startSession(user, request, isNew)
        }

        post("$chain/link") { request ->
            val user = state.requireUser(request)
            state.link(user, verifyWallet(chain, request))
            state.userJson(user)
        }

        post("$chain/unlink") { request ->
            val user = state.requireUser(request)
            state.unlink(user, "${chain}_wallet", walletKey(chain, request.string("address")))
            state.userJson(user)
        }
    }

    /** The provider account behind an authorization code, once its state and PKCE verifier check out. */
    private fun redeem(request: StandInRequest): StandInAccount {
        val code = oauthCodes.remove(request.string("authorization_code"))
            ?: throw StandInError(400, "invalid_credentials", "Unknown or already used authorization code")
        if (code.stateCode != request.string("state_code")) {
            throw StandInError(400, "invalid_credentials", "state_code does not match the authorization request")
        }
        val pending = oauthRequests.remove(code.stateCode)
            ?: throw StandInError(400, "invalid_credentials", "Unknown authorization request")
        val challenge = StandInJwt.b64(MessageDigest.getInstance("SHA-256").digest(request.string("code_verifier").encodeToByteArray()))
        if (challenge != pending.codeChallenge) {
            throw StandInError(400, "invalid_credentials", "code_verifier does not match the code_challenge")
        }
        val subject = subject(code.provider, code.login)
        val name = code.login.substringBefore('@')
        val now = StandInJwt.nowSeconds()
        val json = when (code.provider) {
            "google" -> jsonOf("type" to "google_oauth", "subject" to subject, "email" to code.login, "name" to name, *AuthEndpoints.verified(now))
            "twitter" -> jsonOf("type" to "twitter_oauth", "subject" to subject, "username" to name, "name" to name, *AuthEndpoints.verified(now))
            "discord" -> jsonOf("type" to "discord_oauth", "subject" to subject, "username" to name, "email" to code.login, *AuthEndpoints.verified(now))
            else -> jsonOf("type" to "telegram", "telegram_user_id" to subject, "username" to name, *AuthEndpoints.verified(now))
        }
        return StandInAccount(accountType(code.provider), subject, json)
    }

    /**
     * The wallet account a signed message proves: its second line is the address, its Nonce line a
     * nonce issued for that address (used once), and the signature the address's.
     */
    private fun verifyWallet(chain: String, request: StandInRequest): StandInAccount {
        val message = request.string("message")
        val signature = request.string("signature")
        val lines = message.lines()
        val address = lines.getOrNull(1)?.trim().orEmpty()
        val nonce = lines.firstOrNull { it.startsWith("Nonce: ") }?.removePrefix("Nonce: ")?.trim()
        val issued = nonce?.let { nonces.remove(it) }
        if (issued == null || issued.address != walletKey(chain, address) || issued.expiresAt.isBefore(Instant.now())) {
            throw StandInError(401, "invalid_credentials", "The message's nonce was not issued for $address or has expired")
        }
        val valid = runCatching {
            if (chain == "siwe") WalletSignatures.ethereumSigner(message, signature).equals(address, ignoreCase = true)
            else WalletSignatures.verifyEd25519(message, signature, address)
        }.getOrDefault(false)
        if (!valid) throw StandInError(401, "invalid_credentials", "The signature is not $address's")
        val now = StandInJwt.nowSeconds()
        val json = jsonOf(
            "type" to "wallet",
            "address" to address,
            "chain_type" to if (chain == "siwe") "ethereum" else "solana",
            "chain_id" to request.stringOrNull("chainId"),
            "wallet_client_type" to (request.stringOrNull("walletClientType") ?: "unknown"),
            "connector_type" to request.stringOrNull("connectorType"),
            *AuthEndpoints.verified(now),
        )
        return StandInAccount("${chain}_wallet", walletKey(chain, address), json)
    }

    companion object {
        private val PROVIDERS = setOf("google", "twitter", "discord", "telegram")
        private const val NONCE_LIFETIME_SECONDS = 600L

        /** The provider's stable subject for the account [login]: decimal digits, as providers give them. */
        fun subject(provider: String, login: String): String =
            BigInteger(1, MessageDigest.getInstance("SHA-256").digest("${provider.lowercase()}:$login".encodeToByteArray()).copyOf(9)).toString()

        private fun accountType(provider: String) = if (provider == "telegram") "telegram" else "${provider}_oauth"

        /** Ethereum addresses are hex and compared case-insensitively; Solana's base58 is case-sensitive. */
        private fun walletKey(chain: String, address: String) = if (chain == "siwe") address.trim().lowercase() else address.trim()
    }
}

/** The wallet signatures the service checks (and, for the start's test wallets, makes the address of). */
object WalletSignatures {
    private val curve = CustomNamedCurves.getByName("secp256k1")

    fun keccak256(bytes: ByteArray): ByteArray = KeccakDigest(256).run {
        update(bytes, 0, bytes.size)
        ByteArray(32).also { doFinal(it, 0) }
    }

    /** The hash personal_sign signs: keccak256("\u0019Ethereum Signed Message:\n" + length + message). */
    fun personalMessageHash(message: String): ByteArray {
        val bytes = message.encodeToByteArray()
        return keccak256("\u0019Ethereum Signed Message:\n${bytes.size}".encodeToByteArray() + bytes)
    }

    /** 0x-prefixed address of an uncompressed public key point. */
    fun ethereumAddress(publicKey: ECPoint): String =
        "0x" + keccak256(publicKey.getEncoded(false).copyOfRange(1, 65)).copyOfRange(12, 32).toHex()

    /** The public key that made signature (r, s) of [hash] with recovery id [recId] (0/1), or null. */
    fun recover(hash: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ECPoint? {
        val n = curve.n
        if (r.signum() <= 0 || r >= n || s.signum() <= 0 || s >= n) return null
        val encoded = byteArrayOf((2 + (recId and 1)).toByte()) + r.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        val point = runCatching { curve.curve.decodePoint(encoded) }.getOrNull() ?: return null
        val rInv = r.modInverse(n)
        val e = BigInteger(1, hash).mod(n)
        return ECAlgorithms.sumOfTwoMultiplies(curve.g, e.negate().mod(n).multiply(rInv).mod(n), point, s.multiply(rInv).mod(n)).normalize()
    }

    /** The address that personal_sign-ed [message] into [signature] (0x r || s || v, v 27/28 or 0/1). */
    fun ethereumSigner(message: String, signature: String): String? {
        val sig = signature.removePrefix("0x").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (sig.size != 65) return null
        val v = sig[64].toInt() and 0xff
        val key = recover(personalMessageHash(message), BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64)), if (v >= 27) v - 27 else v)
        return key?.let { ethereumAddress(it) }
    }

    /** Whether base64 [signature] is an Ed25519 signature of [message] by the key base58 [address]. */
    fun verifyEd25519(message: String, signature: String, address: String): Boolean {
        val key = base58Decode(address).takeIf { it.size == 32 } ?: return false
        val bytes = message.encodeToByteArray()
        return Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(key, 0))
            update(bytes, 0, bytes.size)
            verifySignature(Base64.getDecoder().decode(signature))
        }
    }

    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun base58Encode(bytes: ByteArray): String {
        var n = BigInteger(1, bytes)
        val out = StringBuilder()
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(BigInteger.valueOf(58))
            out.append(ALPHABET[r.toInt()])
            n = q
        }
        repeat(bytes.takeWhile { it == 0.toByte() }.size) { out.append('1') }
        return out.reverse().toString()
    }

    fun base58Decode(text: String): ByteArray {
        var n = BigInteger.ZERO
        text.forEach { c ->
            val digit = ALPHABET.indexOf(c)
            require(digit >= 0) { "Not base58: $c" }
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val body = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(text.takeWhile { it == '1' }.length) + body
    }

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
