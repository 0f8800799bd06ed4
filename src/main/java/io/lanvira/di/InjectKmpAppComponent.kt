/*
 * Builds the SDK's object graph by hand: the create extension forwards the host's settings to
 * InjectKmpAppComponent, whose overridden and private getters construct each service from the
 * others on demand. Getters that go through _scoped build their object once and return the cached
 * instance afterwards. All other getters build a new object on every read, though the pieces they
 * pull in may be cached. Several links are passed as Lazy handles or creator lambdas, so services
 * that refer back to the auth manager, the MFA manager or lanviraAuth are only resolved when first
 * used. bind is an identity that presents each Real class as its interface.
 */
package io.lanvira.di

import android.content.Context
import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.RealAuthRefreshService
import io.lanvira.auth.RealLanviraAuth
import io.lanvira.auth.RealLanviraUser
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthManager
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.jwt.RealDecodeJwt
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.RealLanviraUserMfa
import io.lanvira.auth.mfa.RealMfaManager
import io.lanvira.auth.mfa.RealMfaPasskeys
import io.lanvira.auth.mfa.RealMfaPasskeysEnrollment
import io.lanvira.auth.mfa.RealMfaPasskeysVerification
import io.lanvira.auth.mfa.RealMfaSms
import io.lanvira.auth.mfa.RealMfaSmsEnrollment
import io.lanvira.auth.mfa.RealMfaSmsVerification
import io.lanvira.auth.mfa.RealMfaTotp
import io.lanvira.auth.mfa.RealMfaTotpEnrollment
import io.lanvira.auth.mfa.RealMfaTotpVerification
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.EmbeddedWalletRepository
import io.lanvira.wallet.RealEmbeddedWalletManager
import io.lanvira.wallet.RealEmbeddedWalletRepository
import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.creation.RealWalletApiWalletCreator
import io.lanvira.wallet.creation.RealWalletCreatorFactory
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWalletFactory
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWalletProvider
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.NativeUserSigner
import io.lanvira.wallet.nativesigner.RealHpkeDecryptor
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.RealUserSignerRepository
import io.lanvira.wallet.nativesigner.RealWalletAuthenticateApi
import io.lanvira.wallet.nativesigner.UserSignerRepository
import io.lanvira.wallet.rpc.RealWalletApiRpcExecutor
import io.lanvira.wallet.rpc.RealWalletRpcExecutorFactory
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.signer.RealWalletSignerService
import io.lanvira.wallet.signer.WalletSignerService
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.solana.RealEmbeddedSolanaWallet
import io.lanvira.wallet.solana.RealEmbeddedSolanaWalletFactory
import io.lanvira.wallet.solana.RealEmbeddedSolanaWalletProvider
import io.lanvira.wallet.solana.RealSolanaRpcClient
import io.lanvira.wallet.solana.RealSolanaTransactionHelper
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.walletApi.RealWalletApiRepository
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.UserSigner
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import kotlin.reflect.KClass
import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

/**
 * Factory for creating properly configured KMP components.
 *
 * This function handles the complexity of dependency injection by providing all necessary
 * dependencies to the generated component.
 *
 * @return A configured KmpAppComponent ready for use
 */
internal fun KClass<KmpAppComponent>.create(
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

// Overrides that build the MFA, auth, logging and analytics services;
// scoped instances are cached in the scoped lookup under their type name.
internal class InjectKmpAppComponent(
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
     * Cached under the Real class key. The auth manager and the token repository arrive as Lazy
     * handles, so building the MFA manager constructs neither of them; each is resolved on first
     * read, the auth manager from its own cached slot.
     */
    override val mfaManager: MfaManager
        get() = bind(
            _scoped.get("io.lanvira.auth.mfa.RealMfaManager") {
                RealMfaManager(mfaConfig, lanviraLogger, lazyInternalAuthManager, lazy { mfaTokenRepository })
            }
        )

    /**
     * Cached twice, under the interface key and the Real class key; the outer slot stores what the
     * inner one returns, so both keys hold the same instance.
     */
    override val mfaTokenRepository: MfaTokenRepository
        get() = _scoped.get("io.lanvira.auth.mfa.storage.MfaTokenRepository") {
            bind(
                _scoped.get("io.lanvira.auth.mfa.storage.RealMfaTokenRepository") {
                    // Uses the same cached authSessionDataStoreHolder as the auth session data
                    // store, so MFA tokens and sessions sit behind one holder.
                    RealMfaTokenRepository(authSessionDataStoreHolder, lazyWebViewHandler, lazyInternalAuthManager)
                }
            )
        }

    /**
     * Not cached: every read builds a new RealLanviraAuth and a new set of login helpers, each
     * with its own unscoped auth repository. The auth manager, the analytics ID repository and the
     * MFA token repository inside are the cached ones. Passkey login takes the MFA manager lazily,
     * so reading lanviraAuth does not build it.
     */
    override val lanviraAuth: LanviraAuth
        get() = bind(
            RealLanviraAuth(
                internalAuthStateRepository,
                internalAuthManager,
                clientAnalyticsIdRepository,
                lanviraLogger,
                mfaTokenRepository,
                bind(RealLoginWithSms(authRepository, internalAuthManager, lanviraLogger)),
                bind(RealLoginWithEmail(authRepository, internalAuthManager, lanviraLogger)),
                bind(RealLoginWithCustomAuth(internalAuthManager)),
                bind(RealLoginWithSiwe(authRepository, internalAuthManager)),
                bind(RealLoginWithSiws(authRepository, internalAuthManager)),
                bind(RealLoginWithOAuth(oAuthHandler, pkceHelper, authRepository, internalAuthManager, lanviraLogger)),
                bind(
                    RealLoginWithPasskey(
                        authRepository, internalAuthManager, passkeyHandler, lanviraLogger,
                        lazyMfaManager, mfaTokenRepository,
                    )
                ),
                userSignerKeyManager,
            )
        )

    /**
     * New on every read; it holds only a Lazy MFA manager, so the manager is built when first
     * needed and is then the cached one.
     */
    override val lanviraMfa: LanviraMfa
        get() = bind(RealLanviraMfa(lazyMfaManager))

    /**
     * Not cached: each read makes a new logger, and all of them behave the same because their only
     * state comes from the log level and the app ID.
     */
    override val lanviraLogger: LanviraLogger
        get() = bind(RealLanviraLogger(lanviraLogLevel, lanviraAppId))

    /**
     * Cached under the interface key. The analytics repository is built inside the same block, so
     * it is created once together with the manager. The ktorWrapper it receives reads the one
     * cached analytics ID repository.
     */
    override val analyticsManager: AnalyticsManager
        get() = _scoped.get("io.lanvira.analytics.AnalyticsManager") {
            bind(RealAnalyticsManager(bind(RealAnalyticsRepository(ktorWrapper, lanviraLogger, clientAnalyticsIdRepository))))
        }

    /**
     * Three cached slots: the repository, its data store and the data store holder, each built
     * once from context. This chain never reaches ktorWrapper, so ktorWrapper can depend on it
     * without a loop.
     */
    override val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
        get() = _scoped.get("io.lanvira.analytics.ClientAnalyticsIdRepository") {
            bind(
                RealClientAnalyticsIdRepository(
                    bind(
                        _scoped.get("io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore") {
                            RealClientAnalyticsIdDataStore(
                                _scoped.get("io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder") {
                                    provideClientAnalyticsIdDataStore(context)
                                }
                            )
                        }
                    )
                )
            )
        }

    /**
     * Cached once per component, so every consumer shares one auth manager and the state it holds.
     * The user it exposes is built by the creator below while the manager is constructed.
     */
    override val internalAuthManager: InternalAuthManager
        get() = _scoped.get("io.lanvira.auth.`internal`.InternalAuthManager") {
            // Nothing built eagerly in this block (auth repository, state repository, refresh
            // service, wallet migration) may read internalAuthManager, because that would re-enter
            // this slot before it is filled. Services that need the manager take
            // lazyInternalAuthManager or, for the user, receive it through lanviraUserCreator.
            bind(
                RealInternalAuthManager(
                    authRepository = authRepository,
                    authStateRepository = internalAuthStateRepository(real = realInternalAuthStateRepository),
                    lanviraLogger = lanviraLogger,
                    decodeJwt = bind(RealDecodeJwt()),
                    authRefreshService = authRefreshService,
                    networkStateManager = networkStateManager,
                    disableAutomaticMigration = disableAutomaticMigration,
                    walletMigration = walletMigration,
                    lanviraUserCreator = { internalAuthManager -> lanviraUser(internalAuthManager) },
                )
            )
        }

    /**
     * Not cached: each read builds a new repository over a new KtorWrapper and new deserializers,
     * so every login helper in lanviraAuth gets its own.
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
     * A new wrapper on each read. Only the KtorProvider is cached, so every wrapper shares one
     * provider built from the environment, logger, app ID, client ID and bundle ID.
     */
    private val ktorWrapper: KtorWrapper
        get() =
            KtorWrapper(
                lanviraInternalSettings = lanviraInternalSettings,
                ktorProvider =
                    _scoped.get("io.lanvira.network.KtorProvider") {
                        // lanviraInternalSettings may be null; it goes to KtorWrapper unchanged and
                        // is not used here.
                        provideKtorProvider(
                            lanviraEnvironment = lanviraEnvironment,
                            logger = lanviraLogger,
                            lanviraAppId = lanviraAppId,
                            lanviraAppClientId = lanviraAppClientId,
                            appBundleIdentifier = appBundleIdentifier,
                        )
                    },
                clientAnalyticsIdRepository = clientAnalyticsIdRepository,
                networkStateManager = networkStateManager,
            )

    /**
     * Cached. Its data store is also cached under both the interface and the Real class key, so
     * the auth manager and internalAuthStateRepository both sit on this one store.
     */
    private val realInternalAuthStateRepository: RealInternalAuthStateRepository
        get() =
            _scoped.get("io.lanvira.auth.`internal`.RealInternalAuthStateRepository") {
                RealInternalAuthStateRepository(
                    authSessionDataStore =
                        _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStore") {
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

    /**
     * Built once from context; shared by the session data store above and RealMfaTokenRepository.
     */
    private val authSessionDataStoreHolder: AuthSessionDataStoreHolder
        get() =
            _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStoreHolder") {
                providePreferencesDataStore(context = context)
            }

    /**
     * Not cached: the auth manager and each lanviraUser call get separate migration instances over
     * the cached config repository and the cached connector.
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
     * Cached; shared by wallet migration, the RPC executor factory and the embedded wallet
     * manager.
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
     * Calls authStateRepository with the cached real repository on every read, so the real store
     * underneath is the same each time.
     */
    private val internalAuthStateRepository: InternalAuthStateRepository
        get() = authStateRepository(real = realInternalAuthStateRepository)

    /**
     * Cached; the one connector is shared by wallet migration, the web view RPC executor, the web
     * view wallet creator and the embedded wallet manager.
     */
    private val webViewWalletConnector: WebViewWalletConnector
        get() =
            _scoped.get("io.lanvira.wallet.webview.WebViewWalletConnector") {
                bind(
                    RealWebViewWalletConnector(
                        webViewHandler = webViewHandler,
                        lanviraLogger = lanviraLogger,
                        internalAuthStateRepository = internalAuthStateRepository,
                    ),
                )
            }

    /**
     * Each read returns a new Lazy, so the executor is built when a holder first reads its value
     * and is cached only inside that holder. The Solana helper and RPC client are built along with
     * it.
     */
    private val lazyWalletRpcExecutor: Lazy<WalletRpcExecutor>
        get() =
            lazy {
                bind(
                    RealWebViewWalletRpcExecutor(
                        connector = webViewWalletConnector,
                        webViewHandler = webViewHandler,
                        logger = lanviraLogger,
                        transactionHelper = bind(RealSolanaTransactionHelper(lanviraLogger = lanviraLogger)),
                        solanaRpcClient = bind(RealSolanaRpcClient(ktorWrapper, lanviraLogger)),
                    ),
                )
            }

    /**
     * Each read builds a new RealUserSignerRepository.
     */
    private val userSignerRepository: UserSignerRepository
        get() = bind(realUserSignerRepository)

    /**
     * Not cached, but the key data store holder and TinkDataEncryptor inside it are. Tink's
     * Keystore setup therefore runs once per component, however many repositories are made.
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
                                    provideUserSignerKeyDataStore(context = context)
                                },
                            dataEncryptor =
                                bind(
                                    _scoped.get("io.lanvira.encryption.TinkDataEncryptor") {
                                        TinkDataEncryptor(context = context, lanviraLogger = lanviraLogger)
                                    },
                                ),
                            logger = lanviraLogger,
                        ),
                    ),
                logger = lanviraLogger,
            )

    /**
     * Wraps the handler passed to the component; nothing is deferred, it only supplies the Lazy
     * type that RealMfaTokenRepository takes.
     */
    private val lazyWebViewHandler: Lazy<WebViewHandler>
        get() = lazy { webViewHandler }

    /**
     * Taken from a freshly built RealUserSignerRepository on each read; the key store under it
     * uses the cached holder and encryptor.
     */
    private val userSignerKeyManager: UserSignerKeyManager
        get() = realUserSignerRepository.bindKeyManager()

    /**
     * New on each read; lanviraUser holds it lazily.
     */
    private val jsonCanonicalizer: JsonCanonicalizer
        get() = bind(RealJsonCanonicalizer())

    /**
     * A new Lazy on each read; the web view creator is built only when the factory reads this
     * handle, and it uses the cached connector.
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
     * Cached; reaches callers through the embedded wallet manager.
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
     * Not cached: each read builds a new repository over a new KtorWrapper. lanviraUserMfa reads
     * it three times for TOTP, once each for enrollment, verification and RealMfaTotp.
     */
    private val totpMfaRepository: TotpMfaRepository
        get() = bind(RealTotpMfaRepository(ktorWrapper = ktorWrapper))

    /**
     * Same pattern as the TOTP repository: each lanviraUserMfa read builds three separate SMS
     * repositories.
     */
    private val smsMfaRepository: SmsMfaRepository
        get() = bind(RealSmsMfaRepository(ktorWrapper = ktorWrapper))

    /**
     * Same pattern for passkeys: three separate repositories per lanviraUserMfa read.
     */
    private val passkeyMfaRepository: PasskeyMfaRepository
        get() = bind(RealPasskeyMfaRepository(ktorWrapper = ktorWrapper))

    /**
     * A new Lazy on each read that resolves to the cached auth manager, so every handle ends at
     * the same instance. It is used where eager access would loop back into the manager's
     * construction.
     */
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>
        get() = lazy { internalAuthManager }

    /**
     * A new Lazy on each read that resolves to the cached MFA manager; lanviraAuth, lanviraMfa and
     * each MFA method hold one.
     */
    private val lazyMfaManager: Lazy<MfaManager>
        get() = lazy { mfaManager }

    /**
     * Calls authRefreshService with a new RealAuthRefreshService over a new auth repository on
     * each read; the auth manager reads it once, when it is cached.
     */
    private val authRefreshService: AuthRefreshService
        get() = authRefreshService(real = RealAuthRefreshService(authRepository))

    /**
     * Called by the auth manager with itself; the MFA, signer and canonicalizer handles stay lazy
     * because building them needs the manager that is still being constructed.
     */
    private fun lanviraUser(internalAuthManager: InternalAuthManager): LanviraUser =
        bind(
            RealLanviraUser(
                internalAuthManager = internalAuthManager,
                embeddedEthereumWalletFactory = embeddedEthereumWalletFactory,
                embeddedSolanaWalletFactory = embeddedSolanaWalletFactory,
                embeddedWalletManager = embeddedWalletManager,
                walletMigration = walletMigration,
                lanviraLogger = lanviraLogger,
                lazyMfa = lazy { lanviraUserMfa },
                lazyUserSigner = lazy { userSigner },
                lazyJsonCanonicalizer = lazy { jsonCanonicalizer },
            )
        )

    /**
     * Cached once per component; all wallets and the user share one manager.
     */
    private val embeddedWalletManager: EmbeddedWalletManager
        get() = _scoped.get("io.lanvira.wallet.EmbeddedWalletManager") {
            // lanviraAuth goes in lazily because this manager is reached through lanviraUser, the
            // creator handed to the auth manager, and an eager lanviraAuth would read
            // internalAuthManager from inside that chain. The RPC executor and creator factories
            // are built now, but their executors and creators are not.
            bind(
                RealEmbeddedWalletManager(
                    lanviraLogger = lanviraLogger,
                    internalAuthStateRepository = internalAuthStateRepository,
                    webViewWalletConnector = webViewWalletConnector,
                    rpcExecutorFactory = walletRpcExecutorFactory,
                    lazyLanviraAuth = lazy { lanviraAuth },
                    appConfigRepository = appConfigRepository,
                    walletCreatorFactory = walletCreatorFactory,
                    embeddedWalletRepository = embeddedWalletRepository,
                )
            )
        }

    /**
     * Holds both executors lazily, so only the one for the app's wallet mode is built.
     */
    private val walletRpcExecutorFactory: WalletRpcExecutorFactory
        get() = bind(
            RealWalletRpcExecutorFactory(
                appConfigRepository = appConfigRepository,
                lazyWebViewWalletRpcExecutor = lazyWalletRpcExecutor,
                lazyWalletApiRpcExecutor = lazy { bind(RealWalletApiRpcExecutor(walletApiRepository)) },
            )
        )

    /**
     * New on each read. Both creators sit behind Lazy handles, so only the one the factory reads
     * is built; the wallet API creator builds its own walletApiRepository when first read.
     */
    private val walletCreatorFactory: WalletCreatorFactory
        get() = bind(
            RealWalletCreatorFactory(
                lazyRealWebViewWalletCreator = lazyWalletCreator,
                lazyWalletApiWalletCreator = lazy { bind(RealWalletApiWalletCreator(walletApiRepository, lanviraLogger)) },
            )
        )

    /**
     * Not cached: each read makes a new repository over a new KtorWrapper, so the RPC executor,
     * the wallet creator and the signer service each build their own when their Lazy is first
     * read.
     */
    private val walletApiRepository: WalletApiRepository
        get() = bind(
            RealWalletApiRepository(
                ktorWrapper = ktorWrapper,
                logger = lanviraLogger,
            )
        )

    /**
     * New on each read, with lanviraAuth and the wallet API repository held lazily; every Ethereum
     * or Solana wallet built below gets its own service.
     */
    private val walletSignerService: WalletSignerService
        get() = bind(RealWalletSignerService(lazy { walletApiRepository }, lazy { lanviraAuth }, lanviraLogger))

    /**
     * The factory builds a new Ethereum wallet through this lambda on each call.
     */
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory
        get() = bind(RealEmbeddedEthereumWalletFactory { details -> embeddedEthereumWallet(details) })

    /**
     * The provider lambda makes a new provider for the details it is given; all providers share
     * the cached embedded wallet manager.
     */
    private fun embeddedEthereumWallet(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedEthereumWallet =
        bind(
            RealEmbeddedEthereumWallet(
                embeddedWalletDetails,
                { details -> bind(RealEmbeddedEthereumWalletProvider(details, embeddedWalletManager, lanviraLogger)) },
                walletSignerService,
            )
        )

    /**
     * Mirror of the Ethereum factory: one new Solana wallet per call.
     */
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory
        get() = bind(RealEmbeddedSolanaWalletFactory { details -> embeddedSolanaWallet(details) })

    /**
     * As for Ethereum, each provider gets the shared embedded wallet manager and each wallet gets
     * a new signer service.
     */
    private fun embeddedSolanaWallet(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWallet =
        bind(
            RealEmbeddedSolanaWallet(
                embeddedWalletDetails,
                { details -> bind(RealEmbeddedSolanaWalletProvider(details, embeddedWalletManager, lanviraLogger)) },
                walletSignerService,
            )
        )

    /**
     * New on each read, and it reads lanviraAuth and mfaManager eagerly. lanviraUser reaches it
     * only through a Lazy, so it is built on the first read of that handle rather than while the
     * user is created.
     */
    private val userSigner: UserSigner
        get() = bind(NativeUserSigner(userSignerRepository, lanviraAuth, mfaManager, lanviraLogger))

    /**
     * Each method gets its own enrollment and verification handlers over a new repository; the
     * MFA token repository inside stays shared.
     */
    private val lanviraUserMfa: LanviraUserMfa
        get() = bind(
            RealLanviraUserMfa(
                totp = bind(
                    RealMfaTotp(
                        enroll = bind(RealMfaTotpEnrollment(internalAuthManager, totpMfaRepository, mfaTokenRepository, userSignerKeyManager, lanviraLogger)),
                        verify = bind(RealMfaTotpVerification(internalAuthManager, totpMfaRepository, mfaTokenRepository, lanviraLogger)),
                        internalAuthManager = internalAuthManager,
                        totpMfaRepository = totpMfaRepository,
                        mfaTokenRepository = mfaTokenRepository,
                        lanviraLogger = lanviraLogger,
                        lazyMfaManager = lazyMfaManager,
                    )
                ),
                sms = bind(
                    RealMfaSms(
                        enroll = bind(RealMfaSmsEnrollment(internalAuthManager, smsMfaRepository, mfaTokenRepository, userSignerKeyManager, lanviraLogger)),
                        verify = bind(RealMfaSmsVerification(internalAuthManager, smsMfaRepository, mfaTokenRepository, lanviraLogger)),
                        internalAuthManager = internalAuthManager,
                        smsMfaRepository = smsMfaRepository,
                        mfaTokenRepository = mfaTokenRepository,
                        lanviraLogger = lanviraLogger,
                        lazyMfaManager = lazyMfaManager,
                    )
                ),
                passkeys = bind(
                    RealMfaPasskeys(
                        enroll = bind(
                            RealMfaPasskeysEnrollment(
                                internalAuthManager, passkeyMfaRepository, mfaTokenRepository, userSignerKeyManager, lanviraLogger,
                            )
                        ),
                        verify = bind(
                            RealMfaPasskeysVerification(
                                internalAuthManager, passkeyMfaRepository, mfaTokenRepository, passkeyHandler, lanviraLogger,
                            )
                        ),
                        internalAuthManager = internalAuthManager,
                        passkeyMfaRepository = passkeyMfaRepository,
                        mfaTokenRepository = mfaTokenRepository,
                        lanviraLogger = lanviraLogger,
                        lazyMfaManager = lazyMfaManager,
                    )
                ),
            )
        )

    /**
     * The providers above hand each Real instance over as its interface; this is that identity.
     */
    private fun <T> bind(instance: T): T = instance
}
