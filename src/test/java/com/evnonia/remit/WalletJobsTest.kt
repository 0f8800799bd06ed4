package com.evnonia.remit

import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import io.lanvira.standin.WalletEndpoints
import io.lanvira.standin.WalletSignatures
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet, signer and authorization-signature jobs through the plug-in, against the wallet API stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    /**
     * Spreads the name/value pairs into the single map argument the plug-in receives.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(method, mapOf(*args))

    /** The reply's JSON string value. */
    private fun data(reply: String): String {
        // The reply is the failure message, so an "error ..." reply shows up in the test output
        // instead of a bare false.
        assertTrue(reply, reply.startsWith("success "))
        val value = Json.parseToJsonElement(reply.removePrefix("success "))
        // Accepts both `{"data": ...}` and a bare JSON primitive. For example, `success
        // {"data":"0xab"}` and `success "0xab"` both yield 0xab. Anything that is not a primitive
        // at that point makes `jsonPrimitive` throw.
        return ((value as? JsonObject)?.get("data") ?: value).jsonPrimitive.content
    }

    /**
     * Every Ethereum RPC in these tests goes to the primary Ethereum wallet, with its parameters
     * as a list of strings.
     */
    private fun eth(method: String, vararg params: String) =
        call("ethSendRpcRequest", "walletAddress" to ethereum, "method" to method, "params" to params.toList())

    /**
     * Bytes become unsigned ints for the plug-in's transaction list. For example, byte -1 becomes
     * 255 and byte 127 stays 127.
     */
    private fun bytes(transaction: ByteArray) = transaction.map { it.toInt() and 0xff }

    @Test
    fun walletCreationJob() {
        // Reading both addresses here forces their lazy creation before `getUser` is called, so
        // both wallets appear in the user JSON.
        val addresses = listOf(ethereum, solana)
        val user = call("getUser")
        // Substring checks on the raw reply stand in for parsing; the wallet id value itself is
        // not checked.
        assertTrue(user.contains("{\"type\":\"ethereumWallet\",\"id\":") && user.contains("\"address\":\"${addresses[0]}\""))
        assertTrue(user.contains("{\"type\":\"solanaWallet\",\"id\":") && user.contains("\"address\":\"${addresses[1]}\""))
        assertEquals(
            "error WALLET_CREATION_ERROR: User already has an embedded wallet. To create an additional wallet, set allowAdditional to true.",
            call("createSolanaWallet"),
        )
        // With `allowAdditional` the same call succeeds and the new wallet gets HD index 1, after
        // the primary wallet.
        val additional = call("createSolanaWallet", "allowAdditional" to true)
        assertTrue(additional.contains("\"address\":\"${standIn.wallets.lastAddress("solana")}\",") && additional.contains("\"hdWalletIndex\":1"))
    }

    @Test
    fun ethereumRpcJob() {
        // `personal_sign` takes the message first and the address second. The signer recovered
        // from the prefixed-message hash must be the wallet, compared in lowercase.
        val signed = data(eth("personal_sign", "Hello", ethereum))
        assertEquals(ethereum.lowercase(), WalletEndpoints.ethereumSigner(WalletEndpoints.personalMessageHash("Hello".encodeToByteArray()), signed))
        // The typed data of EIP-712's example, whose digest the EIP gives.
        val typed = data(eth("eth_signTypedData_v4", ethereum, MAIL))
        // Recovery runs against this fixed digest, so it passes only if the plug-in hashed the
        // typed data exactly as the EIP example does.
        val digest = WalletEndpoints.hex("0xbe609aee343fb3c4b28e1df9e632fca64fcfaede20f02e86244efddf30957bd2")
        assertEquals(ethereum.lowercase(), WalletEndpoints.ethereumSigner(digest, typed))
        // EIP-155's example transaction, signed on chain 1 (v is 37 or 38).
        val tx = """{"to":"0x3535353535353535353535353535353535353535","value":"0xde0b6b3a7640000","nonce":"0x9","gasLimit":"0x5208","gasPrice":"0x4a817c800","chainId":1}"""
        // The fixed prefix pins the RLP of nonce, gas price, gas limit, recipient and value.
        // EIP-155 makes v = chainId·2 + 35 or 36; for chain 1 that is 37 or 38, hex 25 or 26. The
        // two `a0.{64}` groups are r and s, each 32 bytes shown as 64 hex characters.
        assertTrue(Regex("0xf86c098504a817c800825208943535353535353535353535353535353535353535880de0b6b3a7640000802[56]a0.{64}a0.{64}")
            .matches(data(eth("eth_signTransaction", tx))))
        val hash = data(eth("eth_sendTransaction", """{"to":"0x3535353535353535353535353535353535353535","value":"0x1","chainId":"0x2105","type":2}"""))
        val sent = standIn.wallets.sentTransactions.getValue("eip155:8453").last()
        assertEquals("0x" + WalletEndpoints.hexOf(WalletSignatures.keccak256(WalletEndpoints.hex(sent))), hash)
    }

    @Test
    fun solanaJob() {
        // The message signature must verify as Ed25519 over "Hello", with the wallet address as
        // the public key.
        val signature = data(call("solanaSignMessage", "walletAddress" to solana, "message" to "Hello"))
        assertTrue(WalletSignatures.verifyEd25519("Hello", signature, solana))

        val unsigned = WalletEndpoints.unsignedSolanaTransfer(solana)
        val signed = Base64.getDecoder().decode(data(call("solanaSignTransaction", "walletAddress" to solana, "transaction" to bytes(unsigned))))
        // The transfer carries a single signature slot: a count byte at index 0, then 64 signature
        // bytes, so the message starts at 65. Signing must fill the slot and leave the message
        // bytes untouched.
        val message = unsigned.copyOfRange(65, unsigned.size)
        assertArrayEquals(message, signed.copyOfRange(65, signed.size))
        // The base58-decoded address is the Ed25519 public key, checked against the 64 bytes in
        // the signature slot.
        val verified = Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(WalletSignatures.base58Decode(solana)))
            update(message, 0, message.size)
            verifySignature(signed.copyOfRange(1, 65))
        }
        assertTrue(verified)

        val hash = data(call("solanaSignAndSendTransaction", "walletAddress" to solana, "transaction" to bytes(unsigned), "cluster" to "devnet"))
        val sent = Base64.getDecoder().decode(standIn.wallets.sentTransactions.getValue("solana:EtWTRABZaYq6iMfeYKouRu166VU2xqa1").last())
        // The returned hash must be the base58 of the transaction's first signature, which Solana
        // uses as the transaction id.
        assertEquals(WalletSignatures.base58Encode(sent.copyOfRange(1, 65)), hash)
    }

    @Test
    fun signersJob() {
        // The signers use snake_case keys; only the second carries policy overrides.
        val signers = listOf(mapOf("signer_id" to "signer-1"), mapOf("signer_id" to "signer-2", "override_policy_ids" to listOf("policy-a")))
        // A signer-management success carries a JSON null payload.
        assertEquals("success null", call("addSigners", "walletAddress" to ethereum, "signers" to signers))
        assertEquals("success null", call("removeSigner", "walletAddress" to ethereum, "signerId" to "signer-1"))
        // Removing signer-1 a second time fails, so the first removal really took it off the
        // wallet.
        assertEquals("error REMOVE_SIGNER_ERROR: Signer signer-1 not found on wallet.", call("removeSigner", "walletAddress" to ethereum, "signerId" to "signer-1"))
        assertEquals("success null", call("removeAllSigners", "walletAddress" to ethereum))
        // signer-2 was never removed singly, so this failure shows that `removeAllSigners` cleared
        // it.
        assertEquals("error REMOVE_SIGNER_ERROR: Signer signer-2 not found on wallet.", call("removeSigner", "walletAddress" to ethereum, "signerId" to "signer-2"))
    }

    @Test
    fun authorizationSignatureJobSignsWithTheUsersSignerKeyFetchedOnce() {
        // Signs a request payload made of version, URL, method, headers and a JSON body given as a
        // string.
        val signature = data(
            call(
                "generateAuthorizationSignature", "version" to 1, "url" to "https://api.example.com/v1/wallets/w1/rpc",
                "method" to "POST", "headers" to mapOf("lanvira-app-id" to "app-id"), "body" to """{"b":2,"a":"x"}""",
            ),
        )
        // The bytes variant takes the byte list itself as the argument, not a map.
        val fromBytes = data(dart.call("generateAuthorizationSignatureFromBytes", listOf(1, 2, 3)))
        val userId = Regex("\"id\":\"(did:[^\"]+)\"").find(call("getUser"))!!.groupValues[1]
        fun verifies(signed: ByteArray, signature: String) = Signature.getInstance("SHA256withECDSA").run {
            initVerify(standIn.wallets.signerPublicKey(userId))
            update(signed)
            verify(Base64.getDecoder().decode(signature))
        }
        // The canonical JSON of the payload: keys sorted, no blanks.
        val canonical = """{"body":{"a":"x","b":2},"headers":{"lanvira-app-id":"app-id"},"method":"POST","url":"https://api.example.com/v1/wallets/w1/rpc","version":1}"""
        // The body `{"b":2,"a":"x"}` must have been parsed and re-serialized with sorted keys as
        // `{"a":"x","b":2}`, not kept as a string.
        assertTrue(verifies(canonical.encodeToByteArray(), signature))
        assertTrue(verifies(byteArrayOf(1, 2, 3), fromBytes))
        // The key, stored until it expires, is fetched once.
        assertEquals(1, standIn.requestLog.count { it == "POST /api/v1/wallets/authenticate" })
    }

    @Test
    fun wrongWalletOrRequestGivesTheMappedError() {
        // Omitting `method` fails argument checking before any wallet lookup.
        assertEquals("error INVALID_ARGUMENT: walletAddress and method are required.", call("ethSendRpcRequest", "walletAddress" to ethereum))
        // An Ethereum address passed to a Solana call matches no Solana wallet, and the reverse
        // case below fails the same way.
        assertEquals("error WALLET_NOT_FOUND: No Solana wallet found for the user.", call("solanaSignMessage", "walletAddress" to ethereum, "message" to "m"))
        assertEquals("error WALLET_NOT_FOUND: No Ethereum wallet found for the given address.", call("ethSendRpcRequest", "walletAddress" to solana, "method" to "personal_sign"))
        // Sending without `chainId` is refused.
        assertEquals("error RPC_REQUEST_FAILED: Chain ID is required for eth_sendTransaction", eth("eth_sendTransaction", """{"to":"0x3535353535353535353535353535353535353535"}"""))
        listOf("eth_sendTransaction", "eth_signTransaction").forEach { method ->
            assertTrue(eth(method, "not json").startsWith("error RPC_REQUEST_FAILED: Failed to parse transaction JSON for $method: "))
        }
        // "0x1234" has 6 characters, while `eth_sign` requires 66: "0x" plus 32 bytes in hex.
        assertEquals(
            "error RPC_REQUEST_FAILED: eth_sign message parameter must be a 32-byte hex string (66 chars with 0x prefix), got length 6",
            eth("eth_sign", ethereum, "0x1234"),
        )
        // The service refuses a transaction this wallet does not sign.
        val foreign = bytes(WalletEndpoints.unsignedSolanaTransfer("11111111111111111111111111111111"))
        // The transfer names another address as its signer, so signing with this wallet is
        // refused.
        assertEquals(
            "error SOLANA_SIGN_TRANSACTION_ERROR: $solana is not a signer of this transaction",
            call("solanaSignTransaction", "walletAddress" to solana, "transaction" to foreign),
        )
    }

    @Test
    fun signedOutCallsAreRefused() {
        // Logout replies with a JSON true.
        assertEquals("success true", dart.call("logout", null))
        // The refusal is the same whatever the arguments are, even an empty signer list or a
        // made-up address.
        try {
            assertEquals("error USER_NOT_AUTHENTICATED: User is not authenticated.", call("createEthereumWallet"))
            assertEquals("error USER_NOT_AUTHENTICATED: User is not authenticated.", call("addSigners", "walletAddress" to "0x00", "signers" to emptyList<Any>()))
            assertEquals("error USER_NOT_AUTHENTICATED: User is not authenticated.", dart.call("generateAuthorizationSignatureFromBytes", listOf(1)))
        } finally {
            // Logging back in here keeps the shared session authenticated for the tests that run
            // after this one.
            login()
        }
    }

    companion object {
        const val EMAIL = "wallet-owner@example.com"
        /**
         * The EIP-712 "Mail" example typed data, whose digest is the fixed value checked in
         * `ethereumRpcJob`.
         */
        const val MAIL = """{"types":{"EIP712Domain":[{"name":"name","type":"string"},{"name":"version","type":"string"},{"name":"chainId","type":"uint256"},{"name":"verifyingContract","type":"address"}],"Person":[{"name":"name","type":"string"},{"name":"wallet","type":"address"}],"Mail":[{"name":"from","type":"Person"},{"name":"to","type":"Person"},{"name":"contents","type":"string"}]},"primaryType":"Mail","domain":{"name":"Ether Mail","version":"1","chainId":1,"verifyingContract":"0xCcCCccccCCCCcCCCCCCcCcCccCcCCCcCcccccccC"},"message":{"from":{"name":"Cow","wallet":"0xCD2a3d9F938E13CD947Ec05AbC7FE734Df8DD826"},"to":{"name":"Bob","wallet":"0xbBbBBBBbbBBBbbbBbbBbbbbBBbBbbbbBbBbbBBbB"},"contents":"Hello, Bob!"}}"""
        val standIn = SignInServiceStandIn().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }

        /**
         * The initializer asserts the plug-in's init reply and logs in before handing the side to
         * any test.
         */
        val dart by lazy {
            DartSide(null, 30_000, {}, standIn).also {
                val init = mapOf("appId" to "app-id", "appClientId" to "client-id", "shouldInitializeCustomAuth" to false)
                assertEquals("success \"Lanvira initialized successfully\"", it.call("initializeLanvira", init))
                // The side is passed in because `dart` cannot be read inside its own lazy
                // initializer.
                login(it)
            }
        }

        fun login(side: DartSide = dart) {
            side.call("emailSendCode", mapOf("email" to EMAIL))
            assertTrue(side.call("emailLoginWithCode", mapOf("email" to EMAIL, "code" to standIn.lastCode(EMAIL))).startsWith("success"))
        }

        /** The user's primary wallets, created through the plug-in on first use. */
        val ethereum: String by lazy { address(dart.call("createEthereumWallet", null)) }
        /**
         * Created on first read, like `ethereum`.
         */
        val solana: String by lazy { address(dart.call("createSolanaWallet", null)) }

        /**
         * Takes the first "address" value in the reply. When there is none, it throws with the
         * whole reply as the message.
         */
        private fun address(reply: String): String =
            Regex("\"address\":\"([^\"]+)\"").find(reply)?.groupValues?.get(1) ?: error(reply)
    }
}
