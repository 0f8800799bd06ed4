// Stand-in for the hosted service's wallet API (production: https://auth.lanvira.io/api/v1/wallets...)
// and for the Ethereum and Solana networks behind it: it creates wallets for the user (secp256k1 key
// -> Keccak address, Ed25519 key -> base58 address) and links them to the user's accounts, keeps each
// wallet's additional signers, hands the user's signer key out HPKE-sealed to the key the SDK sends
// (wallets/authenticate), and answers wallet RPC with real signatures by the wallet's key. "Sent"
// transactions are kept per chain, and a wallet's next nonce counts them.
package io.lanvira.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.crypto.util.PublicKeyFactory
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * Serves the wallet routes on the router passed to install. Creating a wallet draws a secp256k1 or
 * Ed25519 secret, derives its address and appends a matching wallet account to the caller; RPC
 * calls first resolve the caller's own wallet, then sign with its secret. wallets/authenticate
 * checks the caller and their user_jwt, then HPKE-seals one P-256 key per user to the recipient
 * key. Ethereum and Solana sends are signed and recorded per CAIP-2 chain in sentTransactions,
 * which also supplies the default Ethereum nonce.
 */
class WalletEndpoints(private val state: SignInState) {

    class Wallet(val id: String, val userId: String, val chainType: String, val address: String, val secret: ByteArray) {
        var signers: List<JsonObject> = emptyList()
    }

    private val wallets = linkedMapOf<String, Wallet>()
    private val signerKeys = mutableMapOf<String, KeyPair>()
    private val random = SecureRandom()

    /** Transactions the networks received, per CAIP-2 chain id, as signed bytes (hex / base64). */
    val sentTransactions = mutableMapOf<String, MutableList<String>>()

    /** The address of the last wallet created on [chainType] ("ethereum" or "solana"). */
    fun lastAddress(chainType: String): String? = wallets.values.lastOrNull { it.chainType == chainType }?.address

    /** The public half of the user's signer (authorization) key, once the SDK has fetched it. */
    fun signerPublicKey(userId: String): PublicKey? = signerKeys[userId]?.public

    fun install(router: StandInRouter) = with(router) {
        post("wallets") { request ->
            val user = state.requireUser(request)
            val chainType = request.string("chain_type")
            val secret = when (chainType) {
                "ethereum" -> generateSequence { ByteArray(32).also(random::nextBytes) }.first { BigInteger(1, it).let { d -> d.signum() > 0 && d < CURVE.n } }
                "solana" -> Ed25519PrivateKeyParameters(random).encoded
                else -> throw StandInError(400, "invalid_data", "Unsupported chain_type: $chainType")
            }
            val address = if (chainType == "ethereum") ethereumAddress(secret) else solanaAddress(secret)
            val wallet = Wallet(StandInJwt.randomId(12), user.id, chainType, address, secret)
            wallets[wallet.id] = wallet
            val now = StandInJwt.nowSeconds()
            val index = user.accounts.count { it.json.string("wallet_client_type") == "lanvira" && it.json.string("chain_type") == chainType }
            user.accounts += StandInAccount(
                "wallet", address,
                jsonOf(
                    "type" to "wallet", "id" to wallet.id, "address" to address, "chain_type" to chainType,
                    "wallet_client_type" to "lanvira", "connector_type" to "embedded", "recovery_method" to "lanvira-v2",
                    "hd_wallet_index" to index, "imported" to false, *AuthEndpoints.verified(now),
                ),
            )
            walletJson(wallet)
        }

        get("wallets/{id}") { request -> walletJson(ownedWallet(request)) }

        patch("wallets/{id}") { request ->
            val wallet = ownedWallet(request)
            val signers = (request.body["additional_signers"] as? JsonArray)
                ?: throw StandInError(400, "invalid_data", "Missing required field: additional_signers")
            wallet.signers = signers.map { signer ->
                val obj = signer as? JsonObject
                if (obj?.string("signer_id").isNullOrBlank()) throw StandInError(400, "invalid_data", "Each signer needs a signer_id")
                obj!!
            }
            walletJson(wallet)
        }

        post("wallets/authenticate") { request ->
            val user = state.requireUser(request)
            state.mfa.requireMfa(user, request)
            if (state.jwt.verifiedClaims(request.string("user_jwt"))?.string("sub") != user.id) {
                throw StandInError(401, "invalid_auth_token", "user_jwt does not belong to the caller")
            }
            if (request.string("encryption_type") != "HPKE") throw StandInError(400, "invalid_data", "Unsupported encryption_type")
            val recipient = runCatching { PublicKeyFactory.createKey(Base64.getDecoder().decode(request.string("recipient_public_key"))) }
                .getOrElse { throw StandInError(400, "invalid_data", "recipient_public_key is not an X.509 P-256 public key") }
            val key = signerKeys.getOrPut(user.id) {
                KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            }
            val sender = HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
                .setupBaseS(recipient, byteArrayOf())
            val ciphertext = sender.seal(byteArrayOf(), b64(key.private.encoded).encodeToByteArray())
            jsonOf(
                "encrypted_authorization_key" to jsonOf(
                    "encryption_type" to "HPKE",
                    "encapsulated_key" to b64(sender.encapsulation),
                    "ciphertext" to b64(ciphertext),
                ),
                "expires_at" to System.currentTimeMillis() + 3_600_000,
            )
        }

        post("wallets/{id}/rpc") { request ->
            val wallet = ownedWallet(request)
            val method = request.string("method")
            val params = request.body["params"] as? JsonObject ?: throw StandInError(400, "invalid_data", "Missing required field: params")
            val data = if (wallet.chainType == "ethereum") ethereumRpc(wallet, method, params, request.stringOrNull("caip2"))
            else solanaRpc(wallet, method, params, request.stringOrNull("caip2"))
            jsonOf("method" to method, "data" to data)
        }
    }

    private fun ownedWallet(request: StandInRequest): Wallet {
        val user = state.requireUser(request)
        return wallets[request.params.getValue("id")]?.takeIf { it.userId == user.id }
            ?: throw StandInError(404, "not_found", "No wallet ${request.params["id"]} for this user")
    }

    private fun walletJson(wallet: Wallet) = jsonOf(
        "id" to wallet.id, "address" to wallet.address, "chain_type" to wallet.chainType,
        "additional_signers" to JsonArray(wallet.signers),
    )

    // region Ethereum

    private fun ethereumRpc(wallet: Wallet, method: String, params: JsonObject, caip2: String?): JsonObject = when (method) {
        "personal_sign" -> {
            val message = params.text("message")
            val bytes = if (params.text("encoding") == "hex") hex(message) else message.encodeToByteArray()
            jsonOf("signature" to "0x" + hexOf(signEthereum(wallet, personalMessageHash(bytes)).rsv()))
        }
        "secp256k1_sign" -> jsonOf("signature" to "0x" + hexOf(signEthereum(wallet, hex(params.text("hash"))).rsv()))
        "eth_signTypedData_v4" -> {
            val typedData = params["typed_data"] as? JsonObject ?: throw StandInError(400, "invalid_data", "Missing typed_data")
            jsonOf("signature" to "0x" + hexOf(signEthereum(wallet, Eip712(typedData).digest()).rsv()))
        }
        "eth_signTransaction" -> jsonOf("signed_transaction" to "0x" + hexOf(signTransaction(wallet, params, null)))
        "eth_sendTransaction" -> {
            val chain = caip2 ?: throw StandInError(400, "invalid_data", "Missing required field: caip2")
            val signed = signTransaction(wallet, params, chain)
            // The signed bytes are only appended to this map and nothing is broadcast, unlike a
            // real Ethereum node, which validates a sent transaction and propagates it to the
            // network.
            synchronized(sentTransactions) { sentTransactions.getOrPut(chain) { mutableListOf() } += "0x" + hexOf(signed) }
            jsonOf("transaction_id" to StandInJwt.randomId(12), "hash" to "0x" + hexOf(keccak(signed)), "caip2" to chain)
        }
        else -> throw StandInError(400, "invalid_data", "Unsupported Ethereum wallet method: $method")
    }

    /** Signs the transaction as the node would take it: EIP-155 legacy (type 0), EIP-2930 (1) or EIP-1559 (2). */
    private fun signTransaction(wallet: Wallet, params: JsonObject, caip2: String?): ByteArray {
        val tx = params["transaction"] as? JsonObject ?: throw StandInError(400, "invalid_data", "Missing transaction")
        tx.string("from")?.let {
            if (!it.equals(wallet.address, ignoreCase = true)) throw StandInError(400, "invalid_data", "from $it is not this wallet")
        }
        val chainId = (tx["chain_id"] as? JsonPrimitive)?.contentOrNull?.let(::quantity)
            ?: caip2?.substringAfter("eip155:")?.toBigIntegerOrNull()
        val type = (tx["type"] as? JsonPrimitive)?.contentOrNull?.toInt() ?: if (tx.containsKey("max_fee_per_gas")) 2 else 0
        // This counts every transaction kept for the chain, whichever wallet sent it. With two
        // wallets on one chain, the second wallet's first default nonce is therefore 1, whereas on
        // Ethereum a nonce counts only the sending account's own transactions.
        val sent = caip2?.let { chain -> synchronized(sentTransactions) { sentTransactions[chain]?.size } } ?: 0
        fun q(key: String, default: BigInteger) = tx.string(key)?.let(::quantity) ?: default
        val nonce = q("nonce", sent.toBigInteger())
        val gasLimit = q("gas_limit", 21_000.toBigInteger())
        val to = tx.string("to")?.let(::hex) ?: ByteArray(0)
        val value = q("value", BigInteger.ZERO)
        val data = tx.string("data")?.let(::hex) ?: ByteArray(0)
        val gwei = 1_000_000_000.toBigInteger()
        if (type != 0 && chainId == null) throw StandInError(400, "invalid_data", "chain_id is required for type $type")
        val fields: List<Any> = when (type) {
            0 -> listOf(nonce, q("gas_price", gwei), gasLimit, to, value, data)
            // The access list is always empty here, whatever the request holds, although EIP-2930
            // and EIP-1559 transactions can carry one.
            1 -> listOf(chainId!!, nonce, q("gas_price", gwei), gasLimit, to, value, data, emptyList<Any>())
            2 -> listOf(chainId!!, nonce, q("max_priority_fee_per_gas", gwei), q("max_fee_per_gas", gwei.shiftLeft(1)), gasLimit, to, value, data, emptyList<Any>())
            else -> throw StandInError(400, "invalid_data", "Unsupported transaction type $type")
        }
        if (type == 0) {
            val unsigned = if (chainId != null) fields + listOf(chainId, BigInteger.ZERO, BigInteger.ZERO) else fields
            val sig = signEthereum(wallet, keccak(rlp(unsigned)))
            val v = if (chainId != null) chainId.shiftLeft(1) + (35 + sig.recId).toBigInteger() else (27 + sig.recId).toBigInteger()
            return rlp(fields + listOf(v, sig.r, sig.s))
        }
        val prefix = byteArrayOf(type.toByte())
        val sig = signEthereum(wallet, keccak(prefix + rlp(fields)))
        return prefix + rlp(fields + listOf(sig.recId.toBigInteger(), sig.r, sig.s))
    }

    class EthSignature(val r: BigInteger, val s: BigInteger, val recId: Int) {
        fun rsv(): ByteArray = word(r) + word(s) + byteArrayOf((27 + recId).toByte())
    }

    /** Deterministic (RFC 6979) low-s ECDSA over secp256k1, with the recovery id of R. */
    private fun signEthereum(wallet: Wallet, hash: ByteArray): EthSignature {
        val d = BigInteger(1, wallet.secret)
        val n = CURVE.n
        val k = HMacDSAKCalculator(SHA256Digest()).apply { init(n, d, hash) }
        val e = BigInteger(1, hash)
        while (true) {
            val kValue = k.nextK()
            val point = CURVE.g.multiply(kValue).normalize()
            val r = point.affineXCoord.toBigInteger().mod(n)
            if (r.signum() == 0) continue
            var s = kValue.modInverse(n).multiply(e + d.multiply(r)).mod(n)
            if (s.signum() == 0) continue
            var recId = if (point.affineYCoord.toBigInteger().testBit(0)) 1 else 0
            if (s > n.shiftRight(1)) {
                s = n - s
                recId = recId xor 1
            }
            return EthSignature(r, s, recId)
        }
    }

    /** EIP-712 hashing of eth_signTypedData_v4 data. */
    private class Eip712(typedData: JsonObject) {
        private val types: Map<String, List<Pair<String, String>>>
        private val primaryType = typedData.text("primaryType")
        private val domain = typedData["domain"] as? JsonObject ?: JsonObject(emptyMap())
        private val message = typedData["message"] as? JsonObject ?: JsonObject(emptyMap())

        init {
            val given = (typedData["types"] as? JsonObject ?: throw StandInError(400, "invalid_data", "Missing types"))
                .mapValues { (_, fields) -> fields.jsonArray.map { it.jsonObject.text("name") to it.jsonObject.text("type") } }
            val domainType = given["EIP712Domain"] ?: listOf(
                "name" to "string", "version" to "string", "chainId" to "uint256",
                "verifyingContract" to "address", "salt" to "bytes32",
            ).filter { domain.containsKey(it.first) }
            types = given + ("EIP712Domain" to domainType)
        }

        fun digest(): ByteArray {
            val messageHash = if (primaryType == "EIP712Domain") ByteArray(0) else hashStruct(primaryType, message)
            return keccak(byteArrayOf(0x19, 0x01) + hashStruct("EIP712Domain", domain) + messageHash)
        }

        private fun dependencies(type: String, found: MutableSet<String> = linkedSetOf()): Set<String> {
            if (type !in types || !found.add(type)) return found
            types.getValue(type).forEach { dependencies(it.second.substringBefore('['), found) }
            return found
        }

        private fun encodeType(type: String): String = (listOf(type) + (dependencies(type) - type).sorted())
            .joinToString("") { t -> "$t(" + types.getValue(t).joinToString(",") { "${it.second} ${it.first}" } + ")" }

        private fun hashStruct(type: String, value: JsonObject): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(keccak(encodeType(type).encodeToByteArray()))
            types.getValue(type).forEach { (name, fieldType) -> out.write(encodeValue(fieldType, value[name] ?: JsonNull)) }
            return keccak(out.toByteArray())
        }

        private fun encodeValue(type: String, value: JsonElement): ByteArray {
            if (type.endsWith("]")) {
                val items = value as? JsonArray ?: throw StandInError(400, "invalid_data", "$type needs an array")
                return keccak(items.map { encodeValue(type.substringBeforeLast('['), it) }.fold(ByteArray(0)) { a, b -> a + b })
            }
            if (type in types) return hashStruct(type, value as? JsonObject ?: JsonObject(emptyMap()))
            val text = (value as? JsonPrimitive)?.contentOrNull ?: ""
            return when {
                type == "string" -> keccak(text.encodeToByteArray())
                type == "bytes" -> keccak(hex(text))
                type == "bool" -> word(if ((value as? JsonPrimitive)?.booleanOrNull == true || text == "1") BigInteger.ONE else BigInteger.ZERO)
                type == "address" -> word(BigInteger(1, hex(text)))
                type.startsWith("bytes") -> hex(text).copyOf(32)
                type.startsWith("uint") || type.startsWith("int") -> {
                    val number = quantity(text)
                    word(if (number.signum() < 0) BigInteger.ONE.shiftLeft(256) + number else number)
                }
                else -> throw StandInError(400, "invalid_data", "Unknown EIP-712 type $type")
            }
        }
    }

    // endregion
    // region Solana

    private fun solanaRpc(wallet: Wallet, method: String, params: JsonObject, caip2: String?): JsonObject = when (method) {
        "signMessage" -> jsonOf("signature" to b64(signEd25519(wallet, base64Param(params, "message"))))
        "signTransaction" -> jsonOf("signed_transaction" to b64(signSolanaTransaction(wallet, base64Param(params, "transaction"))), "encoding" to "base64")
        "signAndSendTransaction" -> {
            val chain = caip2 ?: throw StandInError(400, "invalid_data", "Missing required field: caip2")
            val signed = signSolanaTransaction(wallet, base64Param(params, "transaction"))
            // As with Ethereum sends, the signed transaction is only recorded here and never
            // submitted to a Solana cluster.
            synchronized(sentTransactions) { sentTransactions.getOrPut(chain) { mutableListOf() } += b64(signed) }
            // A Solana transaction is known by its first signature.
            jsonOf("hash" to WalletSignatures.base58Encode(signed.copyOfRange(1, 65)), "caip2" to chain, "transaction_id" to StandInJwt.randomId(12))
        }
        else -> throw StandInError(400, "invalid_data", "Unsupported Solana wallet method: $method")
    }

    private fun base64Param(params: JsonObject, key: String): ByteArray {
        if (params.string("encoding") != "base64") throw StandInError(400, "invalid_data", "Only base64 encoding is supported")
        return runCatching { Base64.getDecoder().decode(params.text(key)) }
            .getOrElse { throw StandInError(400, "invalid_data", "$key is not base64") }
    }

    private fun signEd25519(wallet: Wallet, message: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, Ed25519PrivateKeyParameters(wallet.secret))
        update(message, 0, message.size)
        generateSignature()
    }

    /** Puts the wallet's signature over the message into the wallet's signature slot. */
    private fun signSolanaTransaction(wallet: Wallet, transaction: ByteArray): ByteArray {
        fun bad(): Nothing = throw StandInError(400, "invalid_data", "Not a Solana transaction")
        val sigCount = transaction.firstOrNull()?.toInt()?.takeIf { it in 1..127 } ?: bad()
        val messageStart = 1 + 64 * sigCount
        var at = messageStart + if (transaction.getOrElse(messageStart) { bad() }.toInt() and 0x80 != 0) 1 else 0
        val required = transaction.getOrElse(at) { bad() }.toInt()
        at += 3
        val keyCount = transaction.getOrElse(at) { bad() }.toInt().takeIf { it in 1..127 } ?: bad()
        if (required != sigCount || transaction.size < at + 1 + 32 * keyCount) bad()
        val walletKey = Ed25519PrivateKeyParameters(wallet.secret).generatePublicKey().encoded
        val slot = (0 until required).firstOrNull { i ->
            transaction.copyOfRange(at + 1 + 32 * i, at + 33 + 32 * i).contentEquals(walletKey)
        } ?: throw StandInError(400, "invalid_data", "${wallet.address} is not a signer of this transaction")
        val signature = signEd25519(wallet, transaction.copyOfRange(messageStart, transaction.size))
        return transaction.copyOf().also { signature.copyInto(it, 1 + 64 * slot) }
    }

    // endregion

    companion object {
        private val CURVE = SECNamedCurves.getByName("secp256k1").let { ECDomainParameters(it.curve, it.g, it.n, it.h) }

        private fun keccak(bytes: ByteArray): ByteArray = WalletSignatures.keccak256(bytes)

        fun personalMessageHash(message: ByteArray): ByteArray =
            keccak("\u0019Ethereum Signed Message:\n${message.size}".encodeToByteArray() + message)

        /** EIP-55 checksummed address of the secp256k1 key [secret]. */
        fun ethereumAddress(secret: ByteArray): String {
            val point = CURVE.g.multiply(BigInteger(1, secret)).getEncoded(false)
            val plain = hexOf(keccak(point.copyOfRange(1, point.size)).copyOfRange(12, 32))
            val hash = hexOf(keccak(plain.encodeToByteArray()))
            return "0x" + plain.mapIndexed { i, c -> if (hash[i] >= '8') c.uppercaseChar() else c }.joinToString("")
        }

        fun solanaAddress(secret: ByteArray): String = WalletSignatures.base58Encode(Ed25519PrivateKeyParameters(secret).generatePublicKey().encoded)

        /** The address (lower case) whose key made [signature] (0x r|s|v) over [hash], or null. */
        fun ethereumSigner(hash: ByteArray, signature: String): String? {
            val sig = hex(signature).takeIf { it.size == 65 } ?: return null
            return WalletSignatures.recover(hash, BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64)), sig[64] - 27)
                ?.let { WalletSignatures.ethereumAddress(it) }
        }

        /**
         * An unsigned legacy transaction moving [lamports] from [address] to itself with the system
         * program, [address] paying the fee (one empty signature slot).
         */
        fun unsignedSolanaTransfer(address: String, lamports: Long = 1): ByteArray {
            val key = WalletSignatures.base58Decode(address)
            // The recent blockhash is a keccak hash of the address rather than one fetched from
            // the cluster, so a real Solana network would reject this transaction.
            val blockhash = keccak(address.encodeToByteArray())
            val data = ByteArray(12).also {
                it[0] = 2
                for (i in 0 until 8) it[4 + i] = (lamports shr (8 * i)).toByte()
            }
            val message = byteArrayOf(1, 0, 1, 2) + key + ByteArray(32) + blockhash +
                byteArrayOf(1, 1, 2, 0, 0, data.size.toByte()) + data
            return byteArrayOf(1) + ByteArray(64) + message
        }

        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun hexOf(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        fun hex(text: String): ByteArray {
            val digits = text.removePrefix("0x").let { if (it.length % 2 == 1) "0$it" else it }
            if (digits.any { Character.digit(it, 16) < 0 }) throw StandInError(400, "invalid_data", "Not hex: $text")
            return ByteArray(digits.length / 2) { digits.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }

        /** A JSON-RPC quantity: 0x hex or decimal. */
        private fun quantity(text: String): BigInteger = runCatching {
            if (text.startsWith("0x")) BigInteger(text.substring(2).ifEmpty { "0" }, 16) else BigInteger(text)
        }.getOrElse { throw StandInError(400, "invalid_data", "Not a number: $text") }

        /** A 32-byte big-endian word. */
        private fun word(n: BigInteger): ByteArray {
            val raw = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return ByteArray(32 - raw.size) + raw
        }

        /** RLP of byte strings, non-negative integers and lists of them. */
        private fun rlp(item: Any): ByteArray = when (item) {
            is BigInteger -> rlp(item.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
            is ByteArray -> if (item.size == 1 && item[0] >= 0) item else rlpLength(item.size, 0x80) + item
            is List<*> -> item.map { rlp(it!!) }.fold(ByteArray(0)) { a, b -> a + b }.let { rlpLength(it.size, 0xc0) + it }
            else -> error("Cannot RLP-encode $item")
        }

        private fun rlpLength(length: Int, offset: Int): ByteArray {
            if (length < 56) return byteArrayOf((offset + length).toByte())
            val bytes = BigInteger.valueOf(length.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return byteArrayOf((offset + 55 + bytes.size).toByte()) + bytes
        }

        private fun JsonObject.text(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull ?: throw StandInError(400, "invalid_data", "Missing required field: $key")
    }
}
