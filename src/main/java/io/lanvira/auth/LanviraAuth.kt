/*
 * Declares the internal auth contract: observable and on-demand auth state, the current user, one
 * login entry point per method, and session lifecycle calls. State can be watched through a
 * StateFlow or read once by suspending.
 */
package io.lanvira.auth

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms

import kotlinx.coroutines.flow.StateFlow

internal interface LanviraAuth {
    val authStateUpdates: StateFlow<AuthState>
    val isReady: Boolean
    val user: LanviraUser?

    // Auth methods
    val customAuth: LoginWithCustomAuth
    val email: LoginWithEmail
    val sms: LoginWithSms
    val oAuth: LoginWithOAuth
    val siwe: LoginWithSiwe
    val siws: LoginWithSiws
    val passkey: LoginWithPasskey

    // Auth state
    suspend fun getAuthState(): AuthState
    suspend fun awaitInitializationComplete()
    suspend fun hasPersistedAuthCredentials(): Boolean
    suspend fun logout()

    /**
     * The callback receives an InternalAuthSession, and its Result<T> type passes out unchanged as
     * this method's return type.
     */
    suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (session: InternalAuthSession) -> Result<T>
    ): Result<T>

    suspend fun onNetworkRestored()

    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>
}
