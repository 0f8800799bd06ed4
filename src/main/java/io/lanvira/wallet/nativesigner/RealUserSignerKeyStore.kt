package io.lanvira.wallet.nativesigner

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.encryption.DataEncryptor
import io.lanvira.logging.LanviraLogger
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Keeps the user signer key in its own DataStore file, as JSON encrypted with the data encryptor.
 */
@Inject
internal class RealUserSignerKeyStore(
    userSignerKeyDataStoreHolder: UserSignerKeyDataStoreHolder,
    private val dataEncryptor: DataEncryptor,
    private val logger: LanviraLogger,
) : UserSignerKeyStore {
    private val dataStore: DataStore<Preferences> = userSignerKeyDataStoreHolder.dataStore

    /**
     * The key name is stored on disk; renaming it orphans a previously saved key.
     */
    private val userSignerKey = stringPreferencesKey("userSignerKeyV1")

    override suspend fun load(): UserSignerKey? {
        val ciphertext = dataStore.data.first()[userSignerKey] ?: return null
        // A key that no longer decrypts or decodes is dropped, so the next fetch replaces it.
        return runCatching {
            val persisted = Json.decodeFromString(
                PersistedUserSignerKey.serializer(),
                dataEncryptor.decrypt(ENCRYPTION_KEY_NAME, ciphertext),
            )
            UserSignerKey(privateKeyBase64 = persisted.privateKeyBase64, expiresAtMs = persisted.expiresAtMs)
        }.onFailure {
            logger.error("UserSignerKeyStore: Failed to read stored key - ${it.message}")
            clear()
        }.getOrNull()
    }

    override suspend fun save(key: UserSignerKey) {
        val plaintext = Json.encodeToString(
            PersistedUserSignerKey.serializer(),
            PersistedUserSignerKey(privateKeyBase64 = key.privateKeyBase64, expiresAtMs = key.expiresAtMs),
        )
        val ciphertext = dataEncryptor.encrypt(ENCRYPTION_KEY_NAME, plaintext)
        dataStore.edit { prefs -> prefs[userSignerKey] = ciphertext }
    }

    override suspend fun clear() {
        dataStore.edit { prefs -> prefs.remove(userSignerKey) }
    }

    private companion object {
        const val ENCRYPTION_KEY_NAME = "user_signer_key"
    }
}
