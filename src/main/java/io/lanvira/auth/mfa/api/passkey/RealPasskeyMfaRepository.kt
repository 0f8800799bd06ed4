/*
 * Wraps the three passkey MFA endpoints, each a POST through KtorWrapper.postResult authorized
 * with the given access token via AuthType.Authorization. initialize yields the authentication
 * options for the relying party, verify sends the passkey's answer to them back and returns the
 * MfaVerifyResponse, and enroll registers credentials for MFA.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.client.request.headers
import io.lanvira.auth.internal.HEADER_LANVIRA_MFA_TOKEN
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.map
import me.tatarka.inject.annotations.Inject

/**
 * Passkey MFA calls over the service API. Options and credentials are converted between the wire
 * format and the internal passkey types here.
 */
@Inject
internal class RealPasskeyMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : PasskeyMfaRepository {
    /**
     * rpId goes out as relyingParty; the wire response's options field is converted with toNative,
     * so callers only see AuthenticationOptions.
     */
    override suspend fun initialize(rpId: String, lanviraAccessToken: String): ApiResult<AuthenticationOptions> =
        ktorWrapper.postResult<PasskeyMfaInitResource, PasskeyMfaInitRequest, ApiAuthenticationOptionsResponse>(
            resource = PasskeyMfaInitResource,
            body = PasskeyMfaInitRequest(relyingParty = rpId),
            authType = AuthType.Authorization(lanviraAccessToken),
        ).map { it.options.toNative() }

    /**
     * The authenticator response is put into wire format with toApiFormat and sent with the
     * relying party, as in initialize; no MFA token header is added.
     */
    override suspend fun verify(
        response: PasskeyAuthenticationResponse,
        rpId: String,
        lanviraAccessToken: String,
    ): ApiResult<MfaVerifyResponse> =
        ktorWrapper.postResult<PasskeyMfaVerifyResource, PasskeyMfaVerifyRequest, MfaVerifyResponse>(
            resource = PasskeyMfaVerifyResource,
            body = PasskeyMfaVerifyRequest(
                authenticatorResponse = response.toApiFormat(),
                relyingParty = rpId,
            ),
            authType = AuthType.Authorization(lanviraAccessToken),
        )

    /**
     * credentialIds and removeForLogin go in the body; the response body is typed as Unit, so only
     * success or failure comes back.
     */
    override suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        accessToken: String,
        mfaToken: String?,
    ): ApiResult<Unit> =
        ktorWrapper.postResult<PasskeyMfaEnrollmentResource, PasskeyMfaEnrollmentRequest, Unit>(
            resource = PasskeyMfaEnrollmentResource,
            body = PasskeyMfaEnrollmentRequest(credentialIds = credentialIds, removeForLogin = removeForLogin),
            authType = AuthType.Authorization(accessToken),
        ) {
            // A null mfaToken adds no header at all, rather than an empty one.
            if (mfaToken != null) headers { append(HEADER_LANVIRA_MFA_TOKEN, mfaToken) }
        }
}
