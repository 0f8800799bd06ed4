package io.lanvira.wallet.nativesigner

import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

/**
 * Hands out the user's signer key: the stored key while it is unexpired, otherwise a new one
 * fetched from the wallet authenticate API, HPKE-decrypted on the device and stored.
 */
@Inject
internal class RealUserSignerRepository(
    private val api: WalletAuthenticateApi,
    private val hpkeDecryptor: HpkeDecryptor,
    private val keyStore: UserSignerKeyStore,
    private val logger: LanviraLogger,
) : UserSignerRepository, UserSignerKeyManager {
    private val mutex = Mutex()

    override suspend fun getUserSigner(
        authToken: String,
        mfaToken: String?,
    ): Result<UserSignerKey> = mutex.withLock {
        keyStore.load()?.let { stored ->
            if (stored.expiresAtMs > System.currentTimeMillis()) {
                return@withLock Result.success(stored)
            }
            logger.internal("UserSignerRepository: Stored signer key expired, fetching a new one")
        }

        // A fresh key pair per fetch: the key is sealed to this session's public key only.
        val session = hpkeDecryptor.createSession()
        val response = api.authenticate(authToken, session.getPublicKeyBase64(), mfaToken)
            .toResult()
            .getOrElse {
                logger.error("UserSignerRepository: Wallet authenticate failed - ${it.message}")
                return@withLock Result.failure(it)
            }

        runCatching {
            val encryptedKey = response.encryptedAuthorizationKey
            val privateKeyBase64 = session.decrypt(encryptedKey.ciphertext, encryptedKey.encapsulatedKey)
            UserSignerKey(privateKeyBase64 = privateKeyBase64, expiresAtMs = response.expiresAt)
        }.onSuccess { key ->
            keyStore.save(key)
        }.onFailure {
            logger.error("UserSignerRepository: Failed to decrypt signer key - ${it.message}")
        }
    }

    override suspend fun clearUserSigner() {
        keyStore.clear()
    }

    override suspend fun clearStoredKey() {
        keyStore.clear()
    }
}
