/*
 * A decryption session that gives its public key in Base64 and decrypts Base64 ciphertext with a
 * Base64 encapsulated key.
 */
package io.lanvira.wallet.nativesigner

import org.bouncycastle.crypto.InvalidCipherTextException

internal interface HpkeDecryptionSession {
    fun getPublicKeyBase64(): String

    @Throws(InvalidCipherTextException::class)
    fun decrypt(ciphertextBase64: String, encapsulatedKeyBase64: String): String
}
