/*
 * Builds the SDK's core dependency graph in two layers. create first builds a KmpAppComponent from
 * the full set of platform handlers and settings. It then wraps that in a LanviraCoreComponent
 * whose constructor values are exposed as kotlin-inject providers. The outer component also holds
 * the environment and internal settings directly, so they can be injected without going through
 * the inner component.
 */
package io.lanvira.sdk.di

import android.content.Context
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.di.KmpAppComponent
import io.lanvira.di.create
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.webview.WebViewHandler
import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

@Component
internal abstract class LanviraCoreComponent(
    @get:Provides val kmpComponent: KmpAppComponent,
    @get:Provides val lanviraEnvironment: LanviraEnvironment,
    @get:Provides val lanviraInternalSettings: LanviraInternalSettings?,
) : LanviraCoreBindings {
    companion object {
        /**
         * Single entry point for building the graph; every argument is forwarded unchanged, and
         * mfaConfig and lanviraInternalSettings may be null.
         */
        fun create(
            context: Context,
            lanviraAppId: String,
            lanviraAppClientId: String,
            lanviraLogLevel: LanviraLogLevel,
            appBundleIdentifier: String,
            webViewHandler: WebViewHandler,
            passkeyHandler: PasskeyHandler,
            lanviraEnvironment: LanviraEnvironment,
            lanviraInternalSettings: LanviraInternalSettings?,
            networkStateManager: NetworkStateManager,
            pkceHelper: PKCEHelper,
            oAuthHandler: OAuthHandler,
            mfaConfig: MfaConfig?,
            disableAutomaticMigration: Boolean,
        ): LanviraCoreComponent {

            // The inner component is built first because the outer one needs it as a constructor
            // argument.
            val kmpComponent = KmpAppComponent::class.create(
                context = context,
                lanviraAppId = lanviraAppId,
                lanviraAppClientId = lanviraAppClientId,
                lanviraLogLevel = lanviraLogLevel,
                appBundleIdentifier = appBundleIdentifier,
                webViewHandler = webViewHandler,
                passkeyHandler = passkeyHandler,
                lanviraEnvironment = lanviraEnvironment,
                lanviraInternalSettings = lanviraInternalSettings,
                networkStateManager = networkStateManager,
                pkceHelper = pkceHelper,
                oAuthHandler = oAuthHandler,
                mfaConfig = mfaConfig,
                disableAutomaticMigration = disableAutomaticMigration
            )
            // The same lanviraEnvironment and lanviraInternalSettings go to both components so that
            // they agree.
            return LanviraCoreComponent::class.create(
                kmpComponent = kmpComponent,
                lanviraEnvironment = lanviraEnvironment,
                lanviraInternalSettings = lanviraInternalSettings
            )
        }
    }
}
