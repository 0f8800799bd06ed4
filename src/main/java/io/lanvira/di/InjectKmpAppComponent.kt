package io.lanvira.di

import android.content.Context
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.webview.WebViewHandler
import kotlin.reflect.KClass

/**
 * Factory for creating properly configured KMP components.
 *
 * This function handles the complexity of dependency injection by providing all necessary
 * dependencies to the generated component.
 *
 * @return A configured KmpAppComponent ready for use
 */
fun KClass<KmpAppComponent>.create(
    context: Context,
    lanviraAppId: LanviraAppId,
    lanviraAppClientId: LanviraAppClientId,
    lanviraLogLevel: LanviraLogLevel,
    appBundleIdentifier: AppBundleId,
    webViewHandler: WebViewHandler,
    passkeyHandler: PasskeyHandler,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
    networkStateManager: NetworkStateManager,
    pkceHelper: PKCEHelper,
    oAuthHandler: OAuthHandler,
    mfaConfig: MfaConfig?,
    disableAutomaticMigration: DisableAutomaticMigration,
): KmpAppComponent {
    // Arguments are passed by name because LanviraAppId and AppBundleId are both String aliases, so
    // swapping two positional String arguments would still compile and quietly bind the wrong
    // value. The nullable lanviraInternalSettings and mfaConfig are handed over as null when absent;
    // no defaults are filled in here.
    return InjectKmpAppComponent(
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
        disableAutomaticMigration = disableAutomaticMigration,
    )
}
