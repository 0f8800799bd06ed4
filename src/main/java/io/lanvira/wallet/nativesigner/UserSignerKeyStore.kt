/*
 * Declares suspending operations to load, save and clear a UserSignerKey, where load may return
 * null.
 */
package io.lanvira.wallet.nativesigner

interface UserSignerKeyStore {
    suspend fun load(): UserSignerKey?

    suspend fun save(key: UserSignerKey)

    suspend fun clear()
}
