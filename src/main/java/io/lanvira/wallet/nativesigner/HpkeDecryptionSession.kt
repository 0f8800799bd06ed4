package io.lanvira.wallet.nativesigner

import org.bouncycastle.crypto.InvalidCipherTextException

internal interface HpkeDecryptionSession {
    val publicKeyBase64: String

    /**
     * Both inputs are Base64; a failed decryption surfaces as InvalidCipherTextException.
     */
    @Throws(InvalidCipherTextException::class)
    fun decrypt(ciphertextBase64: String, encapsulatedKeyBase64: String): String
}
