/*
 * Declares the authentication operations: session lookup and refresh, login, logout, wallet
 * migration, account linking, unlinking and updating, and token supply.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType

internal interface InternalAuthManager {
    val lanviraUser: LanviraUser

    /**
     * Non-suspending; both callbacks yield the same type T, so callers receive one value whichever
     * branch runs.
     */
    fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        default: () -> T,
    ): T

    suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession) -> Result<T>): Result<T>

    suspend fun awaitInitializationComplete()

    suspend fun restorePriorSessionIfNeeded()

    /**
     * A successful Result always carries the current, unexpired session.
     */
    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>

    /**
     * Unlike refreshSessionIfNeeded, this and refreshSession may succeed with a null session.
     */
    suspend fun refreshUser(): Result<InternalAuthSession?>

    suspend fun refreshSession(): Result<InternalAuthSession?>

    suspend fun hasPersistedAuthCredentials(): Boolean

    suspend fun login(loginType: LoginType): Result<LanviraUser>

    suspend fun logout()

    suspend fun migrateWalletsIfNeeded(): Result<Unit>

    suspend fun linkAccount(linkType: LinkType): Result<LanviraUser>

    suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser>

    suspend fun updateAccount(loginType: LoginType): Result<Unit>

    /**
     * The provider suspends and may return null instead of a token string.
     */
    fun setTokenProvider(tokenProvider: suspend () -> String?)
}
