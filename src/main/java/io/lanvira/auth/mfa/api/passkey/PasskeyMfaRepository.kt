/*
 * Declares the passkey MFA network operations, each result wrapped in ApiResult. initialize
 * fetches authentication options for a relying party, verify submits the authenticator's response
 * for an MFA verify result, and enroll registers credential IDs with a removeForLogin flag.
 */
package io.lanvira.auth.mfa.api.passkey

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.network.ApiResult

internal interface PasskeyMfaRepository {
    suspend fun initialize(rpId: String, lanviraAccessToken: String): ApiResult<AuthenticationOptions>
    suspend fun verify(
        response: PasskeyAuthenticationResponse,
        rpId: String,
        lanviraAccessToken: String,
    ): ApiResult<MfaVerifyResponse>
    /**
     * Enrolment sends both accessToken and mfaToken, unlike the other two calls.
     */
    suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        accessToken: String,
        mfaToken: String?,
    ): ApiResult<Unit>
}
