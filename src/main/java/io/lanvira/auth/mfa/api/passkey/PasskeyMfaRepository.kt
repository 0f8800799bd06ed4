package io.lanvira.auth.mfa.api.passkey

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.network.ApiResult

internal interface PasskeyMfaRepository {
    /**
     * The options returned here drive the passkey assertion whose result is passed to verify.
     */
    suspend fun initialize(relyingParty: String, authToken: String): ApiResult<AuthenticationOptions>
    suspend fun verify(
        credential: PasskeyAuthenticationResponse,
        relyingParty: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse>
    /**
     * Enrolment sends both authToken and mfaToken, unlike the other two calls.
     */
    suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        authToken: String,
        mfaToken: String,
    ): ApiResult<Unit>
}
