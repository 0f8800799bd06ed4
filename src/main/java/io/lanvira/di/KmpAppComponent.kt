package io.lanvira.di

import android.content.Context
import io.lanvira.analytics.AnalyticsBindings
import io.lanvira.analytics.ClientAnalyticsBindings
import io.lanvira.appconfig.AppConfigBindings
import io.lanvira.auth.AuthBindings
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.encryption.EncryptionBindings
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.LoggingBindings
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkBindings
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.EmbeddedWalletBindings
import io.lanvira.wallet.webview.WebViewHandler
import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

/**
 * The app component: holds the values the host hands over and gathers every binding interface.
 * Its entry points (lanviraAuth, internalAuthManager, lanviraMfa, mfaManager, mfaTokenRepository,
 * lanviraLogger, analyticsManager, clientAnalyticsIdRepository) come from those interfaces and are
 * built by InjectKmpAppComponent; obtain one through KmpAppComponent::class.create(...).
 */
@KmpAppScope
@Component
internal abstract class KmpAppComponent(
    @get:Provides val context: Context,
    @get:Provides val lanviraAppId: LanviraAppId,
    @get:Provides val lanviraAppClientId: LanviraAppClientId,
    @get:Provides val lanviraLogLevel: LanviraLogLevel,
    @get:Provides val appBundleIdentifier: AppBundleId,
    @get:Provides val webViewHandler: WebViewHandler,
    @get:Provides val passkeyHandler: PasskeyHandler,
    @get:Provides val lanviraEnvironment: LanviraEnvironment,
    @get:Provides val lanviraInternalSettings: LanviraInternalSettings?,
    @get:Provides val networkStateManager: NetworkStateManager,
    @get:Provides val pkceHelper: PKCEHelper,
    @get:Provides val oAuthHandler: OAuthHandler,
    @get:Provides val mfaConfig: MfaConfig?,
    @get:Provides val disableAutomaticMigration: DisableAutomaticMigration,
) : AuthBindings,
    NetworkBindings,
    LoggingBindings,
    AnalyticsBindings,
    ClientAnalyticsBindings,
    AppConfigBindings,
    EncryptionBindings,
    EmbeddedWalletBindings
