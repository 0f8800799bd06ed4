/*
 * Generates one P-256 HPKE key pair per instance, publishes its public half as Base64
 * SubjectPublicKeyInfo, and opens Base64 ciphertexts sealed to that key, returning them as UTF-8
 * text.
 */
package io.lanvira.wallet.nativesigner

import kotlin.io.encoding.Base64
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory

internal class RealHpkeDecryptionSession : HpkeDecryptionSession {
    private val hpke =
        HPKE(
            HPKE.mode_base,
            HPKE.kem_P256_SHA256,
            HPKE.kdf_HKDF_SHA256,
            HPKE.aead_CHACHA20_POLY1305,
        )
    /**
     * Created once at construction, so only payloads encapsulated to this instance's published key
     * can be decrypted by it.
     */
    private val keypair: AsymmetricCipherKeyPair = hpke.generatePrivateKey()
    private val publicKeyBase64: String =
        Base64.encode(
            SubjectPublicKeyInfoFactory
                .createSubjectPublicKeyInfo(keypair.public)
                .encoded,
        )

    override fun getPublicKeyBase64(): String = publicKeyBase64

    @Suppress("ThrowsCount")
    @Throws(InvalidCipherTextException::class)
    override fun decrypt(
        ciphertextBase64: String,
        encapsulatedKeyBase64: String,
    ): String {
        val ciphertext = Base64.decode(ciphertextBase64)
        val encapsulatedKey = Base64.decode(encapsulatedKeyBase64)
        val info = EMPTY_INFO
        val aad = EMPTY_AAD
        // Info and AAD are both empty, so the sender must also use empty values or opening fails.
        val receiver = hpke.setupBaseR(encapsulatedKey, keypair, info)
        // Throws InvalidCipherTextException when the ChaCha20-Poly1305 tag does not verify.
        val plaintext = receiver.open(aad, ciphertext)
        return plaintext.decodeToString()
    }

    private companion object {
        private val EMPTY_INFO = byteArrayOf()
        private val EMPTY_AAD = byteArrayOf()
    }
}
