/*
 * Wraps the four SMS MFA endpoints as POSTs through KtorWrapper.postResult, each authorized with
 * the caller's access token. Only initialize and unenroll send the MFA token header; enroll and
 * verify send just the code.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.client.request.headers
import io.lanvira.auth.internal.HEADER_LANVIRA_MFA_TOKEN
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

/**
 * SMS MFA calls over the service API. A code sent with a phone number is for enrollment; without
 * one it goes to the enrolled number for verification.
 */
@Inject
internal class RealSmsMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : SmsMfaRepository {
    /**
     * The action follows phoneNumber: initialize(number, token, null) posts action "enroll" with
     * that number, while initialize(null, token, null) posts action "verify" with a null
     * phoneNumber.
     */
    override suspend fun initialize(phoneNumber: String?, authToken: String, mfaToken: String?): ApiResult<Unit> =
        ktorWrapper.postResult<SmsMfaInitResource, SmsMfaInitRequest, Unit>(
            resource = SmsMfaInitResource,
            body = SmsMfaInitRequest(
                action = if (phoneNumber != null) "enroll" else "verify",
                phoneNumber = phoneNumber,
            ),
            authType = AuthType.Authorization(authToken),
        ) {
            // The header is added only for a non-null mfaToken.
            if (mfaToken != null) headers { append(HEADER_LANVIRA_MFA_TOKEN, mfaToken) }
        }

    /**
     * The code and the number it was sent to go together in the body; the response is parsed as
     * LanviraUserResponse.
     */
    override suspend fun enroll(phoneNumber: String, code: String, authToken: String): ApiResult<LanviraUserResponse> =
        ktorWrapper.postResult<SmsMfaEnrollResource, SmsMfaEnrollRequest, LanviraUserResponse>(
            resource = SmsMfaEnrollResource,
            body = SmsMfaEnrollRequest(code = code, phoneNumber = phoneNumber),
            authType = AuthType.Authorization(authToken),
        )

    override suspend fun verify(code: String, authToken: String): ApiResult<MfaVerifyResponse> =
        ktorWrapper.postResult<SmsMfaVerifyResource, SmsMfaVerifyRequest, MfaVerifyResponse>(
            resource = SmsMfaVerifyResource,
            body = SmsMfaVerifyRequest(code),
            authType = AuthType.Authorization(authToken),
        )

    /**
     * Sends no body; mfaToken is non-null here, so the header is always added.
     */
    override suspend fun unenroll(authToken: String, mfaToken: String): ApiResult<Unit> =
        ktorWrapper.postResult<SmsMfaUnenrollResource, Unit, Unit>(
            resource = SmsMfaUnenrollResource,
            body = null,
            authType = AuthType.Authorization(authToken),
        ) {
            headers { append(HEADER_LANVIRA_MFA_TOKEN, mfaToken) }
        }
}
