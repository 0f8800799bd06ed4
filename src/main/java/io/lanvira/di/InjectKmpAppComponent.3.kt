package io.lanvira.di

import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.RealLanviraAuth
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.RealMfaManager
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import me.tatarka.inject.internal.ScopedComponent

// Overrides that build the MFA, auth, logging and analytics services;
// scoped instances are cached in the scoped lookup under their type name.
class InjectKmpAppComponent : KmpAppComponent, ScopedComponent {

    /**
     * Cached under the implementation's key, so every read returns the same manager.
     */
    override val mfaManager: MfaManager
        get() = bind(
            _scoped.get("io.lanvira.auth.mfa.RealMfaManager") {
                // The token repository is wrapped in lazy, so it is resolved on first use rather
                // than when the manager is built; it then reads the shared scoped instance.
                RealMfaManager(mfaConfig, lanviraLogger, lazyInternalAuthManager, lazy { mfaTokenRepository })
            }
        )

    /**
     * The interface key and the implementation key both cache the same repository, so reads
     * through either type share one instance.
     */
    override val mfaTokenRepository: MfaTokenRepository
        get() = _scoped.get("io.lanvira.auth.mfa.storage.MfaTokenRepository") {
            bind(
                _scoped.get("io.lanvira.auth.mfa.storage.RealMfaTokenRepository") {
                    RealMfaTokenRepository(authSessionDataStoreHolder, lazyWebViewHandler, lazyInternalAuthManager)
                }
            )
        }

    /**
     * Not scoped: each read builds a new auth object and new login handlers, while the MFA token
     * and analytics ID repositories inside stay shared.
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

    override val lanviraMfa: LanviraMfa
        get() = bind(RealLanviraMfa(lazyMfaManager))

    /**
     * Not scoped, so every read builds a fresh logger from the current level and app ID.
     */
    override val lanviraLogger: LanviraLogger
        get() = bind(RealLanviraLogger(lanviraLogLevel, lanviraAppId))

    override val analyticsManager: AnalyticsManager
        get() = _scoped.get("io.lanvira.analytics.AnalyticsManager") {
            // The analytics repository is built only inside this cached block, so it exists once
            // per component.
            bind(RealAnalyticsManager(bind(RealAnalyticsRepository(ktorWrapper, lanviraLogger, clientAnalyticsIdRepository))))
        }

    override val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
        get() = _scoped.get("io.lanvira.analytics.ClientAnalyticsIdRepository") {
            bind(
                RealClientAnalyticsIdRepository(
                    bind(
                        _scoped.get("io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore") {
                            RealClientAnalyticsIdDataStore(
                                _scoped.get("io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder") {
                                    // The data store holder has its own cache entry, so this
                                    // provider runs at most once per component.
                                    provideClientAnalyticsIdDataStore(context)
                                }
                            )
                        }
                    )
                )
            )
        }
}
