package io.lanvira.di

import android.content.Context
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.KtorWrapper
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.EmbeddedWalletRepository
import io.lanvira.wallet.RealEmbeddedWalletRepository
import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.RealHpkeDecryptor
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.RealUserSignerRepository
import io.lanvira.wallet.nativesigner.RealWalletAuthenticateApi
import io.lanvira.wallet.nativesigner.UserSignerRepository
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.solana.RealSolanaRpcClient
import io.lanvira.wallet.solana.RealSolanaTransactionHelper
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

class InjectKmpAppComponent(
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
) : KmpAppComponent(
        context,
        lanviraAppId,
        lanviraAppClientId,
        lanviraLogLevel,
        appBundleIdentifier,
        webViewHandler,
        passkeyHandler,
        lanviraEnvironment,
        lanviraInternalSettings,
        networkStateManager,
        pkceHelper,
        oAuthHandler,
        mfaConfig,
        disableAutomaticMigration,
    ),
    ScopedComponent {
    // Holds the singleton-scoped instances, keyed by type name.
    override val _scoped: LazyMap = LazyMap()

    /**
     * Not scoped: each read builds a new repository and a new KtorWrapper.
     */
    private val authRepository: AuthRepository
        get() =
            bind(
                RealAuthRepository(
                    ktorWrapper = ktorWrapper,
                    logger = lanviraLogger,
                    responseDeserializer = bind(RealAuthSessionResponseDeserializer()),
                    mapRawAuthSessionResponse = bind(RealMapRawAuthSessionResponseToAuthSessionResponse(logger = lanviraLogger)),
                ),
            )

    /**
     * A new KtorWrapper on every read, but all of them share the one KtorProvider cached under
     * this key, so provider setup runs once per component.
     */
    private val ktorWrapper: KtorWrapper
        get() =
            KtorWrapper(
                internalSettings = lanviraInternalSettings,
                ktorProvider =
                    _scoped.get("io.lanvira.network.KtorProvider") {
                        // lanviraInternalSettings may be null; it goes to KtorWrapper unchanged and
                        // is not used here.
                        provideKtorProvider(
                            lanviraEnvironment = lanviraEnvironment,
                            logger = lanviraLogger,
                            lanviraAppId = lanviraAppId,
                            lanviraAppClientId = lanviraAppClientId,
                            androidFrameworkBundleIdentifier = appBundleIdentifier,
                        )
                    },
                clientAnalyticsIdRepository = clientAnalyticsIdRepository,
                networkStateManager = networkStateManager,
            )

    /**
     * Both the state repository and its data store are cached, so every reader of auth state goes
     * through one store instance backed by one preferences data store.
     */
    private val realInternalAuthStateRepository: RealInternalAuthStateRepository
        get() =
            _scoped.get("io.lanvira.auth.`internal`.RealInternalAuthStateRepository") {
                RealInternalAuthStateRepository(
                    authSessionDataStore =
                        _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStore") {
                            // The interface key and the concrete key each cache a result; the
                            // concrete instance is built once and reused even if it is later
                            // reached through either key.
                            bind(
                                _scoped.get("io.lanvira.auth.persistence.RealAuthSessionDataStore") {
                                    RealAuthSessionDataStore(
                                        authSessionDataStoreHolder = authSessionDataStoreHolder,
                                        authSessionSerializer = bind(RealInternalAuthSessionSerializer()),
                                    )
                                },
                            )
                        },
                )
            }

    private val authSessionDataStoreHolder: AuthSessionDataStoreHolder
        get() =
            _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStoreHolder") {
                providePreferencesDataStore(context = context)
            }

    /**
     * Not scoped: each read builds a new migration, but the config repository and connector it
     * gets are shared.
     */
    private val walletMigration: WalletMigration
        get() =
            bind(
                RealWalletMigration(
                    appConfigRepository = appConfigRepository,
                    logger = lanviraLogger,
                    internalAuthStateRepository = internalAuthStateRepository,
                    webViewHandler = webViewHandler,
                    webViewWalletConnector = webViewWalletConnector,
                ),
            )

    /**
     * Cached once per component; all readers share one config repository.
     */
    private val appConfigRepository: AppConfigRepository
        get() =
            _scoped.get("io.lanvira.appconfig.AppConfigRepository") {
                bind(
                    RealAppConfigRepository(
                        ktorWrapper = ktorWrapper,
                        lanviraAppId = lanviraAppId,
                        logger = lanviraLogger,
                    ),
                )
            }

    /**
     * Wraps the scoped real repository, so every wrapper returned here sees the same underlying
     * auth state.
     */
    private val internalAuthStateRepository: InternalAuthStateRepository
        get() = authStateRepository(real = realInternalAuthStateRepository)

    /**
     * Scoped so that wallet migration, the RPC executor and the wallet creator all use the same
     * connector.
     */
    private val webViewWalletConnector: WebViewWalletConnector
        get() =
            _scoped.get("io.lanvira.wallet.webview.WebViewWalletConnector") {
                bind(
                    RealWebViewWalletConnector(
                        webViewHandler = webViewHandler,
                        logger = lanviraLogger,
                        authStateRepository = internalAuthStateRepository,
                    ),
                )
            }

    /**
     * Each read builds a new Lazy, so the executor is built at most once per returned Lazy, not
     * once per component; callers that need one executor must keep the Lazy they got.
     */
    private val lazyWalletRpcExecutor: Lazy<WalletRpcExecutor>
        get() =
            lazy {
                bind(
                    RealWebViewWalletRpcExecutor(
                        connector = webViewWalletConnector,
                        webViewHandler = webViewHandler,
                        logger = lanviraLogger,
                        transactionHelper = bind(RealSolanaTransactionHelper(logger = lanviraLogger)),
                        solanaRpcClient = bind(RealSolanaRpcClient(ktorWrapper, lanviraLogger)),
                    ),
                )
            }

    private val userSignerRepository: UserSignerRepository
        get() = bind(realUserSignerRepository)

    /**
     * Not scoped: every read builds a new repository, so userSignerRepository and
     * userSignerKeyManager each get their own instance. Only the key data store holder and the
     * Tink encryptor below are shared, through the scope.
     */
    private val realUserSignerRepository: RealUserSignerRepository
        get() =
            RealUserSignerRepository(
                api = bind(RealWalletAuthenticateApi(ktorWrapper, lanviraEnvironment)),
                hpkeDecryptor = bind(RealHpkeDecryptor()),
                keyStore =
                    bind(
                        RealUserSignerKeyStore(
                            userSignerKeyDataStoreHolder =
                                _scoped.get("io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreHolder") {
                                    // Cached by key, so every user signer key store built here
                                    // writes to the same data store.
                                    provideUserSignerKeyDataStore(context = context)
                                },
                            dataEncryptor =
                                bind(
                                    _scoped.get("io.lanvira.encryption.TinkDataEncryptor") {
                                        // Cached by key, so one encryptor instance serves every
                                        // key store this component builds.
                                        TinkDataEncryptor(context = context, logger = lanviraLogger)
                                    },
                                ),
                            logger = lanviraLogger,
                        ),
                    ),
                logger = lanviraLogger,
            )

    /**
     * Returns the handler given to the constructor; the Lazy only defers the read, it creates
     * nothing.
     */
    private val lazyWebViewHandler: Lazy<WebViewHandler>
        get() = lazy { webViewHandler }

    private val userSignerKeyManager: UserSignerKeyManager
        get() = bindKeyManager(realUserSignerRepository)

    private val jsonCanonicalizer: JsonCanonicalizer
        get() = bind(RealJsonCanonicalizer())

    /**
     * As with the RPC executor, each read gives a new Lazy, and each Lazy builds its own creator.
     */
    private val lazyWalletCreator: Lazy<WalletCreator>
        get() =
            lazy {
                bind(
                    RealWebViewWalletCreator(
                        webViewHandler,
                        lanviraLogger,
                        webViewWalletConnector,
                    ),
                )
            }

    /**
     * Cached once per component; all readers share one wallet repository.
     */
    private val embeddedWalletRepository: EmbeddedWalletRepository
        get() =
            _scoped.get("io.lanvira.wallet.EmbeddedWalletRepository") {
                bind(
                    RealEmbeddedWalletRepository(
                        ktorWrapper = ktorWrapper,
                        logger = lanviraLogger,
                        lanviraAppId = lanviraAppId,
                    ),
                )
            }

    /**
     * Not scoped: each read builds a new repository over a new KtorWrapper.
     */
    private val totpMfaRepository: TotpMfaRepository
        get() = bind(RealTotpMfaRepository(ktorWrapper = ktorWrapper))

    private val smsMfaRepository: SmsMfaRepository
        get() = bind(RealSmsMfaRepository(ktorWrapper = ktorWrapper))

    private val passkeyMfaRepository: PasskeyMfaRepository
        get() = bind(RealPasskeyMfaRepository(ktorWrapper = ktorWrapper))

    /**
     * Reads internalAuthManager only when the value is first requested, not when this Lazy is
     * created.
     */
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>
        get() = lazy { internalAuthManager }

    /**
     * Reads mfaManager only when the value is first requested, not when this Lazy is created.
     */
    private val lazyMfaManager: Lazy<MfaManager>
        get() = lazy { mfaManager }
}
