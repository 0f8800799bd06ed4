/*
 * TOTP MFA calls, each suspending and wrapping its outcome in ApiResult: initialize returns a
 * secret and auth URL, enroll and verify submit a code, and unenroll needs both the auth token and
 * an MFA token.
 */
package io.lanvira.auth.mfa.api.totp

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult

internal interface TotpMfaRepository {
    suspend fun initialize(
        authToken: String,
        mfaToken: String? = null,
    ): ApiResult<TotpInitResponse>

    suspend fun enroll(
        code: String,
        authToken: String,
    ): ApiResult<LanviraUserResponse>

    suspend fun verify(
        code: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse>

    suspend fun unenroll(
        authToken: String,
        mfaToken: String,
    ): ApiResult<Unit>
}
