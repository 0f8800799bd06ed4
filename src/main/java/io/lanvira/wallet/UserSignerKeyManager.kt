/*
 * Declares one suspending operation that clears a stored signer key.
 */
package io.lanvira.wallet

internal interface UserSignerKeyManager {
    suspend fun clearStoredKey()
}
