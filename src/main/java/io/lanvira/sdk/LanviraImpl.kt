/*
 * Builds the SDK's Lanvira implementation. It picks the staging or production environment from the
 * app id, creates the Android handlers for network state, web views, passkeys, PKCE and OAuth, and
 * passes them with the config into a LanviraCoreComponent. Auth properties and suspend methods
 * delegate to the LanviraAuth from that component, and mfa comes from the same component. Property
 * initializers run top to bottom, so each handler exists before coreComponent is created, and the
 * init block runs after all of them.
 */
package io.lanvira.sdk

import android.content.Context
import io.lanvira.analytics.AnalyticsEvent
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.network.LanviraEnvironment
import io.lanvira.sdk.di.LanviraCoreComponent
import io.lanvira.sdk.internal.LanviraInternal
import io.lanvira.sdk.network.RealNetworkStateManager
import io.lanvira.sdk.oAuth.RealOAuthHandler
import io.lanvira.sdk.oAuth.RealPKCEHelper
import io.lanvira.sdk.passkey.RealPasskeyHandler
import io.lanvira.sdk.webview.RealWebViewHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

class LanviraImpl(
    context: Context,
    config: LanviraConfig
) : Lanvira {

    /**
     * SupervisorJob keeps one failed child, such as the analytics launch, from cancelling the
     * scope, and Main.immediate runs launched code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only an exact match against stagingAppIds selects Staging; every other app id goes to
     * Production.
     */
    private val lanviraEnvironment = if (stagingAppIds.contains(config.appId)) {
        LanviraEnvironment.Staging
    } else {
        LanviraEnvironment.Production
    }

    override val networkStateManager = RealNetworkStateManager(
        context = context,
        logLevel = config.logLevel
    )

    private val webViewHandler = RealWebViewHandler(
        context = context,
        lanviraEnvironment = lanviraEnvironment,
        appId = config.appId,
        appClientId = config.appClientId,
        logLevel = config.logLevel,
        networkStateManager = networkStateManager
    )

    private val passkeyHandler = RealPasskeyHandler(context = context)

    private val pkceHelper = RealPKCEHelper()

    private val oAuthHandler = RealOAuthHandler(context = context)

    private val lanviraInternalSettings = LanviraInternal.internalSettings

    private val coreComponent = LanviraCoreComponent.create(
        context = context,
        lanviraAppId = config.appId,
        lanviraAppClientId = config.appClientId,
        lanviraLogLevel = config.logLevel,
        appBundleIdentifier = context.packageName,
        webViewHandler = webViewHandler,
        passkeyHandler = passkeyHandler,
        lanviraEnvironment = lanviraEnvironment,
        lanviraInternalSettings = lanviraInternalSettings,
        networkStateManager = networkStateManager,
        pkceHelper = pkceHelper,
        oAuthHandler = oAuthHandler,
        mfaConfig = config.mfaConfig,
        disableAutomaticMigration = config.disableAutomaticMigration
    )

    /**
     * Every auth-backed property below reads from this one object.
     */
    private val auth: LanviraAuth = coreComponent.kmpComponent.lanviraAuth

    /**
     * authState exposes the same StateFlow that auth updates, so collectors see its changes
     * directly.
     */
    override val authState: StateFlow<AuthState> = auth.authStateUpdates
    @Deprecated(message = "It's no longer required to check ready state prior to checking the user's AuthState anymore. Instead, users should use \"suspend fun getAuthState(): AuthState\"")
    override val isReady: Boolean
        get() = auth.isReady
    /**
     * Unlike the login properties, isReady and user are getters, so each read returns the current
     * value from auth.
     */
    override val user: LanviraUser? get() = auth.user

    /**
     * The login objects are read from auth once, at construction, and kept.
     */
    override val sms: LoginWithSms = auth.sms
    override val email: LoginWithEmail = auth.email
    override val customAuth: LoginWithCustomAuth = auth.customAuth
    override val siwe: LoginWithSiwe = auth.siwe
    override val siws: LoginWithSiws = auth.siws
    override val oAuth: LoginWithOAuth = auth.oAuth
    override val passkey: LoginWithPasskey = auth.passkey
    override val mfa: LanviraMfa = coreComponent.kmpComponent.lanviraMfa

    init {
        // Set custom auth token provider if provided via config
        config.loginWithCustomAuthConfig?.let { customAuthConfig ->
            customAuth.setTokenProvider(customAuthConfig.tokenProvider)
        }

        // Logging is launched on scope, so the constructor does not wait for the analytics call to
        // finish.
        logSdkInitializeEvent()

        // Lazily initialize the webview managers so we don't instantiate them until we actually need to use them.
        webViewHandler.lazyInternalAuthManager = lazy { coreComponent.kmpComponent.internalAuthManager }
        // Wrapping the lookups in lazy means the managers are resolved from the component only
        // when the web view handler first reads them.
        webViewHandler.lazyMfaManager = lazy { coreComponent.kmpComponent.mfaManager }
    }

    override suspend fun getAuthState(): AuthState {
        return auth.getAuthState()
    }

    override suspend fun getUser(): LanviraUser? {
        val authState = getAuthState()
        // Any state other than Authenticated gives null, so a caller cannot tell from the result
        // which state it was.
        return (authState as? AuthState.Authenticated)?.user
    }

    override suspend fun awaitReady() {
        auth.awaitInitializationComplete()
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean {
        return auth.hasPersistedAuthCredentials()
    }

    override suspend fun onNetworkRestored() {
        auth.onNetworkRestored()
    }

    override suspend fun logout() {
        auth.logout()
    }

    private fun logSdkInitializeEvent() {
        scope.launch {
            val analyticsManager = coreComponent.kmpComponent.analyticsManager
            analyticsManager.logEvent(AnalyticsEvent.SdkInitialize)
        }
    }
}
