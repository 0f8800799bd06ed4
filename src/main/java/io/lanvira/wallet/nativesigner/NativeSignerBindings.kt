/*
 * Provides kotlin-inject bindings in which each provider returns its receiver, so requests for an
 * interface resolve to the matching Real or native implementation.
 */
package io.lanvira.wallet.nativesigner

import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.webview.UserSigner
import me.tatarka.inject.annotations.Provides

/**
 * Native-signer bindings: binds the native signer implementations to the
 * interfaces they provide.
 */
internal interface NativeSignerBindings {
    @Provides
    fun RealHpkeDecryptor.bind(): HpkeDecryptor = this

    @Provides
    fun RealUserSignerRepository.bind(): UserSignerRepository = this

    @Provides
    fun RealWalletAuthenticateApi.bind(): WalletAuthenticateApi = this

    @Provides
    fun NativeUserSigner.bind(): UserSigner = this

    /**
     * RealUserSignerRepository is bound a second time, so the same class also satisfies requests
     * for UserSignerKeyManager.
     */
    @Provides
    fun RealUserSignerRepository.bindKeyManager(): UserSignerKeyManager = this
}
