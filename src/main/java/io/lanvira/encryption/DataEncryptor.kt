package io.lanvira.encryption

import java.security.GeneralSecurityException

/**
 * Interface for encrypting and decrypting data at rest.
 *
 * This interface abstracts encryption operations, allowing for different implementations
 * (Android Keystore, Tink, etc.) to be swapped out. Implementations should use
 * platform-secure key storage (Android Keystore, etc.).
 */
interface DataEncryptor {
    /**
     * Whether encryption/decryption is available.
     * Returns false if the encryption system failed to initialize.
     */
    val isAvailable: Boolean

    /**
     * Encrypts the given plaintext string.
     *
     * @param keyName A unique identifier for the encryption key
     * @param plaintext The string to encrypt
     * @return The encrypted data as a Base64-encoded string
     * @throws DecryptionException if encryption is not available
     * @throws GeneralSecurityException if encryption fails
     */
    @Throws(DecryptionException::class, GeneralSecurityException::class)
    fun encrypt(keyName: String, plaintext: String): String

    /**
     * Decrypts the given ciphertext.
     *
     * @param keyName A unique identifier for the encryption key (must match encrypt call)
     * @param ciphertext Base64-encoded encrypted data
     * @return The decrypted plaintext string
     * @throws DecryptionException if decryption is not available
     * @throws GeneralSecurityException if decryption fails (wrong key, corrupted data, etc.)
     */
    @Throws(DecryptionException::class, GeneralSecurityException::class)
    fun decrypt(keyName: String, ciphertext: String): String
}
