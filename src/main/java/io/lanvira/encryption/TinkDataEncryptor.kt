package io.lanvira.encryption

import android.content.Context
import com.google.crypto.tink.Aead
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesGcmSivKeyManager
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import java.security.GeneralSecurityException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import me.tatarka.inject.annotations.Inject

/**
 * DataEncryptor implementation using Google Tink with AES-GCM-SIV.
 *
 * Tink provides a higher-level API for cryptographic operations that abstracts away
 * the complexity of key management and cipher operations. It uses Android Keystore
 * for secure master key storage.
 *
 * Encryption scheme:
 * 1. Uses a master key stored securely in Android Keystore
 * 2. Each encryption operation uses AES-GCM-SIV (Authenticated Encryption with Associated Data)
 * 3. Output is Base64-encoded for storage compatibility
 */
@Inject
@KmpAppScope
class TinkDataEncryptor(
    context: Context,
    private val lanviraLogger: LanviraLogger,
) : DataEncryptor {
    /**
     * Renaming any of these makes Tink create a fresh keyset, and data encrypted with the old one
     * can no longer be decrypted.
     */
    private companion object {
        // Name of the SharedPreferences file for Tink keyset
        private const val PREF_FILE_NAME = "lanvira_tink_keysets"

        // The keyset name for our encryption key
        private const val KEYSET_NAME = "lanvira_data_encryptor_keyset"

        // The key URI pointing to a key in the Android Keystore
        private const val MASTER_KEY_URI = "android-keystore://lanvira_tink_master_key"
    }

    /**
     * Any setup failure leaves this null instead of throwing, so construction always succeeds and
     * callers must check isAvailable.
     */
    private val aead: Aead? =
        try {
            // Register Tink's AEAD primitives
            AeadConfig.register()

            // Get or create the keyset handle with master key encryption
            val keysetHandle =
                AndroidKeysetManager
                    .Builder()
                    .withSharedPref(context, KEYSET_NAME, PREF_FILE_NAME)
                    .withKeyTemplate(AesGcmSivKeyManager.aes256GcmSivTemplate())
                    .withMasterKeyUri(MASTER_KEY_URI)
                    .build()
                    .keysetHandle

            // Get the AEAD primitive
            keysetHandle.getPrimitive(Aead::class.java)
        } catch (e: Exception) {
            // Only the message is logged, and only at ERROR or VERBOSE level.
            lanviraLogger.error("TinkDataEncryptor: Failed to initialize - ${e.message}")

            null
        }

    override val isAvailable: Boolean
        get() = aead != null

    @OptIn(ExperimentalEncodingApi::class)
    @Throws(DecryptionException::class, GeneralSecurityException::class)
    override fun encrypt(
        keyName: String,
        plaintext: String,
    ): String {
        val aeadInstance = aead
        if (aeadInstance == null) {
            // Both directions throw DecryptionException when setup failed, even for encryption.
            throw DecryptionException("Encryption not available")
        }

        // Use the keyName as associated data for additional authentication
        val ciphertext =
            aeadInstance.encrypt(
                plaintext.encodeToByteArray(),
                keyName.encodeToByteArray(),
            )

        // The keyName is bound as associated data, so a value encrypted under one keyName fails to
        // decrypt under any other.
        return Base64.encode(ciphertext)
    }

    @OptIn(ExperimentalEncodingApi::class)
    @Throws(DecryptionException::class, GeneralSecurityException::class)
    override fun decrypt(
        keyName: String,
        ciphertext: String,
    ): String {
        val aeadInstance = aead
        if (aeadInstance == null) {
            throw DecryptionException("Decryption not available")
        }

        // Malformed Base64 throws IllegalArgumentException here, which is not among the declared
        // exceptions.
        val ciphertextBytes = Base64.decode(ciphertext)

        // Use the keyName as associated data (must match encryption)
        val plaintextBytes =
            aeadInstance.decrypt(
                ciphertextBytes,
                keyName.encodeToByteArray(),
            )

        // Invalid UTF-8 is replaced with replacement characters rather than throwing.
        return plaintextBytes.decodeToString()
    }
}
