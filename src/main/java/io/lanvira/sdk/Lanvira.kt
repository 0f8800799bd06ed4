package io.lanvira.sdk

import android.content.Context
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.network.NetworkStateManager
import kotlinx.coroutines.flow.StateFlow

/**
 * Public entry point to the SDK; obtain an instance through Lanvira.init.
 */
interface Lanvira {
    
    /**
     * Each handle is a val, so it stays the same for the life of an instance.
     */
    val customAuth: LoginWithCustomAuth
    val email: LoginWithEmail
    val mfa: LanviraMfa
    val networkStateManager: NetworkStateManager
    val oAuth: LoginWithOAuth
    val passkey: LoginWithPasskey
    val siwe: LoginWithSiwe
    val siws: LoginWithSiws
    val sms: LoginWithSms

    // ----
    // AuthState
    // ----

    /**
     * DEPRECATED: Calling `getAuthState()` will handle awaiting ready under the hood.
     */
    @Deprecated(message = "Calling \"suspend fun getAuthState(): AuthState\" will handle awaiting ready under the hood.")
    val isReady: Boolean

    val authState: StateFlow<AuthState>

    /**
     * Per the deprecation notes below, this handles awaiting readiness, so callers need not check
     * isReady first.
     */
    suspend fun getAuthState(): AuthState

    /**
     * DEPRECATED: Calling `getUser()` will handle awaiting ready under the hood.
     */
    @Deprecated(message = "Calling \"suspend fun getUser(): LanviraUser?\" will handle awaiting ready under the hood.", ReplaceWith("getUser()"))
    val user: LanviraUser?

    suspend fun getUser(): LanviraUser?

    /**
     * DEPRECATED: Calling `getAuthState()` will handle awaiting ready under the hood.
     */
    @Deprecated(message = "Calling \"suspend fun getAuthState(): AuthState\" will handle awaiting ready under the hood.", ReplaceWith("getAuthState()"))
    suspend fun awaitReady()

    /**
     * A check to determine whether the user has persisted auth credentials.
     */
    suspend fun hasPersistedAuthCredentials(): Boolean

    // ----
    // Logging out
    // ----
    suspend fun logout()


    // ------
    // Network Specific Things
    // ------
    suspend fun onNetworkRestored()


    /**
     * Each init call builds a new LanviraImpl with its own scope and component graph; no earlier
     * instance is reused.
     */
    companion object {

        /**
         * Initializes the Lanvira SDK. Make sure to call this before using any other
         * methods in the SDK.
         *
         * @param context application context
         * @param config config for your application
         * @return an initialized Lanvira instance
         */
        fun init(
            context: Context,
            config: LanviraConfig
        ): Lanvira {
            return LanviraImpl(context, config)
        }
    }
}
