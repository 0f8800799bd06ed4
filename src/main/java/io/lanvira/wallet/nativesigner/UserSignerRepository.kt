/*
 * Declares suspending retrieval of a UserSignerKey as a Result, and clearing it.
 */
package io.lanvira.wallet.nativesigner

interface UserSignerRepository {
    suspend fun getUserSigner(
        authToken: String,
        mfaToken: String? = null,
    ): Result<UserSignerKey>

    suspend fun clearUserSigner()
}
