/*
 * Wires the auth and MFA layer into a kotlin-inject graph, where each @Provides function exposes a
 * Real implementation under its interface so consumers depend only on the interface. The five
 * abstract vals are entry points that the generated component implements by resolving through
 * these bindings. Only four functions carry @KmpAppScope, so only they are cached per scope: the
 * internal auth manager, the session data store, the preferences holder and the MFA token
 * repository. The rest are not cached by this interface. The interface extends DataStoreBindings
 * and re-declares its preferences provider in order to scope it.
 */
package io.lanvira.auth

import android.content.Context

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.MutableInternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthManager
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.jwt.RealDecodeJwt
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.MfaPasskeys
import io.lanvira.auth.mfa.MfaPasskeysEnrollment
import io.lanvira.auth.mfa.MfaPasskeysVerification
import io.lanvira.auth.mfa.MfaSms
import io.lanvira.auth.mfa.MfaSmsEnrollment
import io.lanvira.auth.mfa.MfaSmsVerification
import io.lanvira.auth.mfa.MfaTotp
import io.lanvira.auth.mfa.MfaTotpEnrollment
import io.lanvira.auth.mfa.MfaTotpVerification
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.LanviraUserMfa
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
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.RealLanviraUserMfa
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.DataStoreBindings
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.di.KmpAppScope

import me.tatarka.inject.annotations.Provides

/**
 * DI module that provides all auth-related bindings.
 */
internal interface AuthBindings : DataStoreBindings {
    /**
     * Entry points the generated component must implement; each one resolves through the matching
     * binding below, so lanviraAuth, for example, comes from RealLanviraAuth.bind.
     */
    val lanviraAuth: LanviraAuth
    val internalAuthManager: InternalAuthManager
    val lanviraMfa: LanviraMfa
    val mfaManager: MfaManager
    val mfaTokenRepository: MfaTokenRepository

    /**
     * Scoped, so every consumer of InternalAuthManager gets the one cached instance for the
     * scope's lifetime instead of a new one per injection.
     */
    @Provides
    @KmpAppScope
    fun RealInternalAuthManager.bind(): InternalAuthManager = this

    @Provides
    fun RealLanviraAuth.bind(): LanviraAuth = this

    @Provides
    fun RealAuthRepository.bind(): AuthRepository = this

    @Provides
    fun RealLoginWithCustomAuth.bind(): LoginWithCustomAuth = this

    @Provides
    fun RealLoginWithEmail.bind(): LoginWithEmail = this

    @Provides
    fun RealLoginWithOAuth.bind(): LoginWithOAuth = this

    @Provides
    fun RealLoginWithPasskey.bind(): LoginWithPasskey = this

    @Provides
    fun RealLoginWithSiwe.bind(): LoginWithSiwe = this

    @Provides
    fun RealLoginWithSiws.bind(): LoginWithSiws = this

    @Provides
    fun RealLoginWithSms.bind(): LoginWithSms = this

    /**
     * Read-only view of the auth state. The mutable provider below takes the same Real type, so
     * readers and writers share state only if that type yields a single instance. Neither of these
     * two functions scopes it.
     */
    @Provides
    fun authStateRepository(real: RealInternalAuthStateRepository): InternalAuthStateRepository = real

    @Provides
    fun internalAuthStateRepository(real: RealInternalAuthStateRepository): MutableInternalAuthStateRepository = real

    /**
     * Bound separately from AuthRepository, even though both declare refreshSession with the same
     * signature. The graph resolves this one from RealAuthRefreshService, not from the repository
     * binding.
     */
    @Provides
    fun authRefreshService(real: RealAuthRefreshService): AuthRefreshService = real

    @Provides
    fun RealDecodeJwt.bind(): DecodeJwt = this

    @Provides
    fun RealLanviraUser.bind(): LanviraUser = this

    /**
     * Scoped, so every holder of AuthSessionDataStore receives the same cached instance within the
     * scope.
     */
    @KmpAppScope
    @Provides
    fun RealAuthSessionDataStore.bind(): AuthSessionDataStore = this
    
    @Provides
    fun RealAuthSessionResponseDeserializer.bind(): AuthSessionResponseDeserializer = this

    @Provides
    fun RealMapRawAuthSessionResponseToAuthSessionResponse.bind(): MapRawAuthSessionResponseToAuthSessionResponse = this

    @Provides
    fun RealInternalAuthSessionSerializer.bind(): InternalAuthSessionSerializer = this

    @Provides
    @KmpAppScope
    override fun providePreferencesDataStore(context: Context): AuthSessionDataStoreHolder {
        return super.providePreferencesDataStore(context)
    }

    // MFA Binds
    @Provides
    fun RealLanviraMfa.bind(): LanviraMfa = this

    @Provides
    fun RealMfaManager.bind(): MfaManager = this

    /**
     * Scoped, so every holder of MfaTokenRepository gets the same cached instance, including the
     * mfaTokenRepository entry point.
     */
    @KmpAppScope
    @Provides
    fun RealMfaTokenRepository.bind(): MfaTokenRepository = this

    // LanviraUserMfa bindings
    @Provides
    fun RealLanviraUserMfa.bind(): LanviraUserMfa = this

    /**
     * The per-method MFA API repositories for passkey, SMS and TOTP. None is scoped here, so this
     * interface does no caching for them.
     */
    @Provides
    fun RealPasskeyMfaRepository.bind(): PasskeyMfaRepository = this

    @Provides
    fun RealSmsMfaRepository.bind(): SmsMfaRepository = this

    @Provides
    fun RealTotpMfaRepository.bind(): TotpMfaRepository = this

    // LanviraUserMfa sub-interface bindings
    @Provides
    fun RealMfaSms.bind(): MfaSms = this

    /**
     * Enrollment and verification are bound as separate interfaces next to the combined MfaSms
     * binding, each backed by its own Real type. The same pattern repeats below for TOTP and
     * passkeys.
     */
    @Provides
    fun RealMfaSmsEnrollment.bind(): MfaSmsEnrollment = this

    @Provides
    fun RealMfaSmsVerification.bind(): MfaSmsVerification = this

    @Provides
    fun RealMfaTotp.bind(): MfaTotp = this

    @Provides
    fun RealMfaTotpEnrollment.bind(): MfaTotpEnrollment = this

    @Provides
    fun RealMfaTotpVerification.bind(): MfaTotpVerification = this

    @Provides
    fun RealMfaPasskeys.bind(): MfaPasskeys = this

    @Provides
    fun RealMfaPasskeysEnrollment.bind(): MfaPasskeysEnrollment = this

    @Provides
    fun RealMfaPasskeysVerification.bind(): MfaPasskeysVerification = this
}
