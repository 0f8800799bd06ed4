package io.lanvira.encryption

import me.tatarka.inject.annotations.Provides

/**
 * Dependency injection bindings for encryption.
 */
interface EncryptionBindings {
    /**
     * Binds [TinkDataEncryptor] to [DataEncryptor].
     *
     * Uses Google Tink with AES-GCM-SIV and Android Keystore for secure data encryption at rest.
     * Falls back gracefully if encryption initialization fails.
     */
    @Provides
    fun TinkDataEncryptor.bind(): DataEncryptor = this
}
