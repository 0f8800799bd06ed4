/*
 * Declares the authenticate call, which takes an auth token, a Base64 recipient public key and an
 * optional MFA token, and adds an environment origin URL helper.
 */
package io.lanvira.wallet.nativesigner

import io.lanvira.network.ApiResult
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.baseUrl

internal interface WalletAuthenticateApi {
    suspend fun authenticate(
        authToken: String,
        recipientPublicKeyBase64: String,
        mfaToken: String? = null,
    ): ApiResult<WalletAuthenticateResponse>
}

/**
 * Removes one trailing "api/v1/" and then any trailing slashes, so "host/api/v1/" becomes "host";
 * without that suffix only the slashes go.
 */
internal fun LanviraEnvironment.originUrl(): String =
    baseUrl().removeSuffix("api/v1/").trimEnd('/')
