/*
 * Wraps the four TOTP MFA endpoints as POSTs through KtorWrapper.postResult, authorized with the
 * caller's access token. enroll and verify post the code in a TotpCodeRequest; initialize and
 * unenroll send no body.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.client.request.headers
import io.lanvira.auth.internal.HEADER_LANVIRA_MFA_TOKEN
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

/**
 * TOTP MFA calls over the service API. The MFA token, when given, goes in its own header.
 */
@Inject
internal class RealTotpMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : TotpMfaRepository {
    /**
     * The response carries the secret and auth URL that RealMfaTotpEnrollment.generateSecret
     * copies into TotpSecret.
     */
    override suspend fun initialize(
        authToken: String,
        mfaToken: String?,
    ): ApiResult<TotpInitResponse> =
        ktorWrapper.postResult<TotpInitResource, Unit, TotpInitResponse>(
            resource = TotpInitResource,
            body = null,
            authType = AuthType.Authorization(authToken),
        ) {
            // With a null mfaToken the request goes out without the header.
            if (mfaToken != null) headers { append(HEADER_LANVIRA_MFA_TOKEN, mfaToken) }
        }

    /**
     * No MFA token header; the response is parsed as LanviraUserResponse.
     */
    override suspend fun enroll(
        code: String,
        authToken: String,
    ): ApiResult<LanviraUserResponse> =
        ktorWrapper.postResult<TotpEnrollResource, TotpCodeRequest, LanviraUserResponse>(
            resource = TotpEnrollResource,
            body = TotpCodeRequest(code),
            authType = AuthType.Authorization(authToken),
        )

    /**
     * Returns the MfaVerifyResponse whose token RealMfaTotpVerification saves.
     */
    override suspend fun verify(
        code: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse> =
        ktorWrapper.postResult<TotpVerifyResource, TotpCodeRequest, MfaVerifyResponse>(
            resource = TotpVerifyResource,
            body = TotpCodeRequest(code),
            authType = AuthType.Authorization(authToken),
        )

    /**
     * mfaToken is required here, unlike in initialize.
     */
    override suspend fun unenroll(
        authToken: String,
        mfaToken: String,
    ): ApiResult<Unit> =
        ktorWrapper.postResult<TotpUnenrollResource, Unit, Unit>(
            resource = TotpUnenrollResource,
            body = null,
            authType = AuthType.Authorization(authToken),
        ) {
            // Appended unconditionally, since the parameter cannot be null.
            headers { append(HEADER_LANVIRA_MFA_TOKEN, mfaToken) }
        }
}
