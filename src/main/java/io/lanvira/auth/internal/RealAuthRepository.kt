/*
 * Sends every auth call for login, refresh, OTP, wallet-message, passkey-option, OAuth-URL, user
 * refresh, update, link and unlink through KtorWrapper. Private extension functions turn each
 * sealed request type into a URL path segment and a flat string-keyed body. Calls that return a
 * session or user ask for the raw body as a String and decode it with the injected deserializer
 * and mapper; the other calls let the client decode a typed response. Most results pass through
 * decode, so transport errors come back unchanged and parse failures become logged
 * SerializationErrors. Passkey calls skip the field-map builders and send typed request objects
 * instead.
 */
package io.lanvira.auth.internal

import io.ktor.client.request.header
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.SiwsLoginParams
import io.lanvira.auth.siws.toInternalSiwsMessage
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

/**
 * Both passkey variants collapse to LoginMethod.Passkey. authenticate attaches this method to the
 * session it returns.
 */
internal fun LoginType.toLoginMethod(): LoginMethod = when (this) {
    is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
    is LoginType.Sms -> LoginMethod.Sms
    is LoginType.Email -> LoginMethod.Email
    is LoginType.Siwe -> LoginMethod.Siwe
    is LoginType.Siws -> LoginMethod.Siws
    is LoginType.OAuth -> LoginMethod.Oauth
    is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
    is LoginType.PasskeyRegistration -> LoginMethod.Passkey
}

/**
 * Gives the segment passed to AuthenticateResource. Email and Sms use "passwordless" and
 * "passwordless_sms", the same segments that the OTP, update, link and unlink types use for those
 * channels.
 */
private fun LoginType.apiPath(): String =
    when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.Siws -> "siws"
        is LoginType.OAuth -> "oauth"
        is LoginType.PasskeyAuthentication -> "passkeys"
        is LoginType.PasskeyRegistration -> "passkeys"
    }

/**
 * Gives the segment for UpdateAccountResource. Only Email and Sms can be updated.
 */
private fun UpdateAccountType.apiPath(): String =
    when (this) {
        is UpdateAccountType.Email -> "passwordless"
        is UpdateAccountType.Sms -> "passwordless_sms"
    }

/**
 * There is no passkey case here. unlinkPasskey supplies the "passkeys" segment itself.
 */
private fun UnlinkAccountType.apiPath(): String =
    when (this) {
        is UnlinkAccountType.Email -> "passwordless"
        is UnlinkAccountType.Sms -> "passwordless_sms"
        is UnlinkAccountType.Siwe -> "siwe"
        is UnlinkAccountType.Siws -> "siws"
        is UnlinkAccountType.OAuth -> "oauth"
    }

/**
 * Field names must match the server exactly and differ by type. Sms and Email use camelCase, while
 * OAuth uses snake_case.
 */
private fun LoginType.requestBody(): Map<String, String> =
        when (this) {
            is LoginType.Sms -> {
                mapOf(
                    "phoneNumber" to phoneNumber,
                    "code" to code,
                )
            }

            is LoginType.Email -> {
                mapOf(
                    "email" to emailAddress,
                    "code" to code,
                )
            }

            is LoginType.Siwe -> {
                // The SIWE body includes chainId; the SIWS body below does not.
                params.toRequestBody()
            }

            is LoginType.Siws -> {
                params.toSiwsRequestBody()
            }

            is LoginType.OAuth -> {
                // OAuth login sends back the authorization code, the code verifier and the state
                // code from the OAuth round trip.
                mapOf(
                    "authorization_code" to authorizationCode,
                    "code_verifier" to codeVerifier,
                    "state_code" to stateCode,
                )
            }

            is LoginType.CustomAccessToken -> {
                mapOf("token" to token)
            }

            is LoginType.PasskeyAuthentication -> {
                // authenticate handles both passkey variants in their own branches with typed
                // bodies, so these empty maps are never sent from there.
                emptyMap()
            }

            is LoginType.PasskeyRegistration -> {
                emptyMap()
            }
        }

/**
 * The email update uses camelCase oldAddress/newAddress, while the SMS update uses snake_case
 * old_phone_number/new_phone_number. Each request carries the verification code alongside.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> =
        when (this) {
            is UpdateAccountType.Email -> {
                mapOf(
                    "oldAddress" to oldEmail,
                    "newAddress" to newEmail,
                    "code" to code,
                )
            }

            is UpdateAccountType.Sms -> {
                mapOf(
                    "old_phone_number" to oldPhoneNumber,
                    "new_phone_number" to newPhoneNumber,
                    "code" to code,
                )
            }
        }

/**
 * Each unlink names the account by a single identifier. Email, SIWE and SIWS all send it under
 * "address".
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> =
        when (this) {
            is UnlinkAccountType.Email -> {
                mapOf("address" to email)
            }

            is UnlinkAccountType.Sms -> {
                mapOf("phoneNumber" to phoneNumber)
            }

            is UnlinkAccountType.Siwe -> {
                mapOf("address" to address)
            }

            is UnlinkAccountType.Siws -> {
                mapOf("address" to address)
            }

            is UnlinkAccountType.OAuth -> {
                // The provider is sent as its lowercase name from OAuthProvider.toRequestBody.
                mapOf(
                    "subject" to subject,
                    "provider" to oAuthProvider.toRequestBody(),
                )
            }
        }

/**
 * Maps the OTP channel to the same segment used later to verify the code at login.
 */
private fun OtpRequestType.apiPath(): String =
    when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }

/**
 * Only the destination is sent; the server's reply is checked in sendOtp.
 */
private fun OtpRequestType.requestBody(): Map<String, String> =
    when (this) {
        is OtpRequestType.Email -> mapOf("email" to email)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to phone)
    }

/**
 * Required fields go in first, and the optional ones are added only when non-null, so a missing
 * value is left out rather than sent as "null". For example, with walletClientType null and
 * connectorType "x", the body has message, signature, chainId and connectorType.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> =
    mutableMapOf(
        "message" to message,
        "signature" to signature,
        "chainId" to chainId,
    ).apply {
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Same optional-field handling as the SIWE body, but without chainId.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> =
    mutableMapOf(
        "message" to message,
        "signature" to signature,
    ).apply {
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Gives the provider name sent in an OAuth unlink body.
 */
private fun OAuthProvider.toRequestBody(): String =
    when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
        OAuthProvider.Telegram -> "telegram"
    }

/**
 * The receiver string is the relying party. Each of the three passkey option calls sends it as
 * {"relying_party": value}.
 */
internal fun String.toPasskeyInitRequestBody(): Map<String, String> =
    mapOf("relying_party" to this)

/**
 * The Passkey case exists for completeness of the when expression. link sends passkeys to
 * PasskeyLinkResource and never reaches this segment.
 */
private fun LinkType.apiPath(): String =
    when (this) {
        is LinkType.Sms -> "passwordless_sms"
        is LinkType.Email -> "passwordless"
        is LinkType.Siwe -> "siwe"
        is LinkType.Siws -> "siws"
        is LinkType.Passkey -> "passkeys"
        is LinkType.OAuth -> "oauth"
    }

/**
 * Uses the same field layout as the login body for the same kinds, so SIWE and SIWS reuse the
 * shared builders.
 */
private fun LinkType.requestBody(): Map<String, String> =
        when (this) {
            is LinkType.Sms -> {
                mapOf(
                    "phoneNumber" to phoneNumber,
                    "code" to code,
                )
            }
            is LinkType.Email -> {
                mapOf(
                    "email" to emailAddress,
                    "code" to code,
                )
            }
            is LinkType.Siwe -> {
                params.toRequestBody()
            }
            is LinkType.Siws -> {
                params.toSiwsRequestBody()
            }
            is LinkType.Passkey -> {
                emptyMap()
            }
            is LinkType.OAuth -> {
                mapOf(
                    "authorization_code" to authorizationCode,
                    "code_verifier" to codeVerifier,
                    "state_code" to stateCode,
                )
            }
        }

/**
 * HTTP header carrying the MFA token on calls that need one.
 */
internal const val HEADER_LANVIRA_MFA_TOKEN = "lanvira-mfa-token"

/**
 * Session and user responses are read as raw JSON and decoded by [responseDeserializer], whose
 * Json knows the linked-account and MFA-method types; everything else is decoded by the client.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val logger: LanviraLogger,
    private val responseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {

    /**
     * Every login is sent without authorization. The body is requested as a String so the session
     * deserializer, rather than the client, decodes it.
     */
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        // Passkey credentials are sent as typed bodies; every other login type uses its field map.
        val response: ApiResult<String> =
            when (loginType) {
                is LoginType.PasskeyRegistration ->
                    ktorWrapper.postResult(
                        resource = PasskeyRegisterResource,
                        body = PasskeyRegisterRequest(loginType.credential.toApiFormat(), loginType.relyingParty),
                        authType = AuthType.None,
                    )

                is LoginType.PasskeyAuthentication ->
                    ktorWrapper.postResult(
                        resource = AuthenticateResource(loginType.apiPath()),
                        body = PasskeyAuthenticateRequest(
                            authenticatorResponse = loginType.credential.toApiFormat(),
                            challenge = loginType.challenge,
                            relyingParty = loginType.relyingParty,
                        ),
                        authType = AuthType.None,
                    )

                else ->
                    ktorWrapper.postResult(
                        resource = AuthenticateResource(loginType.apiPath()),
                        body = loginType.requestBody(),
                        authType = AuthType.None,
                    )
            }
        // Tags the decoded session with the method derived from the login type. For example, a
        // PasskeyRegistration login yields LoginMethod.Passkey.
        return response.decode { toAuthSessionResponse(it, loginType.toLoginMethod()) }
    }

    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod?,
    ): ApiResult<AuthSessionResponse> {
        // The refreshed session keeps the login method it was created with, so one must be known.
        val loginMethod = currentLoginMethod ?: return ApiResult.Error.GenericError(
            exception = IllegalArgumentException("Cannot refresh a session without its login method."),
            humanReadableMessage = "Cannot refresh a session without its login method.",
        )
        // The refresh token travels in the body, while the current auth token goes in the
        // Authorization header.
        val response: ApiResult<String> =
            ktorWrapper.postResult(
                resource = RefreshSessionResource,
                body = mapOf("refresh_token" to refreshToken),
                authType = AuthType.Authorization(authToken),
            )
        // A failed decode turns into a SerializationError rather than a thrown exception.
        return response.decode { toAuthSessionResponse(it, loginMethod) }
    }

    /**
     * An HTTP success is not enough here. The response's own success flag must also be true.
     */
    override suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit> {
        val response: ApiResult<OtpInitResponse> =
            ktorWrapper.postResult(
                resource = SendOtpResource(otpRequestType.apiPath()),
                body = otpRequestType.requestBody(),
                authType = AuthType.None,
            )
        // A success with success=false becomes a GenericError, so callers see a single failure
        // shape for both cases.
        return when (response) {
            is ApiResult.Success ->
                if (response.value.success) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error.GenericError(
                        exception = Exception("The code could not be sent."),
                        humanReadableMessage = "The code could not be sent.",
                    )
                }

            is ApiResult.Error -> response
        }
    }

    /**
     * Asks the server for a SIWE message bound to the wallet address, then converts it to the
     * internal form the signing step uses.
     */
    override suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage> {
        val response: ApiResult<GenerateSiweMessageResponse> =
            ktorWrapper.postResult(
                resource = SiweInitResource,
                body = mapOf("address" to walletAddress),
                authType = AuthType.None,
            )
        return response.decode { it.toInternalSiweMessage() }
    }

    /**
     * This is the SIWS counterpart of generateSiweMessage, with the same request shape.
     */
    override suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage> {
        val response: ApiResult<GenerateSiwsMessageResponse> =
            ktorWrapper.postResult(
                resource = SiwsInitResource,
                body = mapOf("address" to walletAddress),
                authType = AuthType.None,
            )
        return response.decode { it.toInternalSiwsMessage() }
    }

    /**
     * The API wraps the options in an envelope. Only its options field is converted to the native
     * registration format.
     */
    override suspend fun generatePasskeySignupOptions(relyingParty: String): ApiResult<RegistrationOptions> {
        val response: ApiResult<ApiRegistrationOptionsResponse> =
            ktorWrapper.postResult(
                resource = PasskeyRegisterInitResource,
                body = relyingParty.toPasskeyInitRequestBody(),
                authType = AuthType.None,
            )
        return response.decode { it.options.toNative() }
    }

    /**
     * Works like the signup options call, but returns authentication options for signing in with
     * an existing passkey.
     */
    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        val response: ApiResult<ApiAuthenticationOptionsResponse> =
            ktorWrapper.postResult(
                resource = PasskeyAuthenticateInitResource,
                body = relyingParty.toPasskeyInitRequestBody(),
                authType = AuthType.None,
            )
        return response.decode { it.options.toNative() }
    }

    /**
     * Unlike signup, requesting link options requires an auth token because the passkey is
     * attached to an account that is already signed in.
     */
    override suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String,
    ): ApiResult<RegistrationOptions> {
        val response: ApiResult<ApiRegistrationOptionsResponse> =
            ktorWrapper.postResult(
                resource = PasskeyLinkInitResource,
                body = relyingParty.toPasskeyInitRequestBody(),
                authType = AuthType.Authorization(authToken),
            )
        return response.decode { it.options.toNative() }
    }

    /**
     * A null authToken sends the request with AuthType.None. The response skips decode, so any
     * parse error is whatever postResult itself reports.
     */
    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?,
    ): ApiResult<OAuthInitResponse> =
        ktorWrapper.postResult(
            resource = OauthInitResource,
            body = oAuthInitRequest,
            authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None,
        )

    /**
     * This is the only GET call. deserializeUser reads a body that nests the user under "user",
     * whereas update, link and unlink use deserializeRawUser on a bare user.
     */
    override suspend fun refreshUser(authToken: String): ApiResult<InternalLanviraUser> {
        val response: ApiResult<String> =
            ktorWrapper.getResult(
                resource = RefreshUserResource,
                authType = AuthType.Authorization(authToken),
            )
        return response.decode { responseDeserializer.deserializeUser(it).user.toInternalLanviraUser() }
    }

    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        val response: ApiResult<String> =
            ktorWrapper.postResult(
                resource = UpdateAccountResource(accountType.apiPath()),
                body = accountType.requestBody(),
                authType = AuthType.Authorization(authToken),
            )
        // The updated user comes back in the response and is decoded directly, so no separate
        // refresh is needed.
        return response.decode { toInternalLanviraUser(it) }
    }

    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Passkey links go to a dedicated resource with a typed credential body. Every other link
        // type goes to LinkAccountResource with its field map.
        val response: ApiResult<String> =
            when (linkType) {
                is LinkType.Passkey ->
                    ktorWrapper.postResult(
                        resource = PasskeyLinkResource,
                        body = PasskeyRegisterRequest(linkType.credential.toApiFormat(), linkType.relyingParty),
                        authType = AuthType.Authorization(authToken),
                    )

                else ->
                    ktorWrapper.postResult(
                        resource = LinkAccountResource(linkType.apiPath()),
                        body = linkType.requestBody(),
                        authType = AuthType.Authorization(authToken),
                    )
            }
        return response.decode { toInternalLanviraUser(it) }
    }

    override suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        val response: ApiResult<String> =
            ktorWrapper.postResult(
                resource = UnlinkAccountResource(accountType.apiPath()),
                body = accountType.requestBody(),
                authType = AuthType.Authorization(authToken),
            ) {
                // The MFA header is added only when a token is given. A null mfaToken sends the
                // unlink without it.
                mfaToken?.let { header(HEADER_LANVIRA_MFA_TOKEN, it) }
            }
        return response.decode { toInternalLanviraUser(it) }
    }

    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Passkeys are unlinked by credential id rather than through UnlinkAccountType. This call
        // always requires the MFA header.
        val response: ApiResult<String> =
            ktorWrapper.postResult(
                resource = UnlinkAccountResource("passkeys"),
                body = PasskeyUnlinkRequest(credentialId = credentialId, removeAsMfa = removeAsMfa),
                authType = AuthType.Authorization(authToken),
            ) {
                header(HEADER_LANVIRA_MFA_TOKEN, mfaToken)
            }
        return response.decode { toInternalLanviraUser(it) }
    }

    /**
     * Deserializes the raw session first, then maps it together with the login method into the
     * internal response.
     */
    private fun toAuthSessionResponse(json: String, loginMethod: LoginMethod): AuthSessionResponse =
        mapRawAuthSessionResponse(responseDeserializer.deserialize(json), loginMethod)

    /**
     * Reads a bare user object, with no envelope, and converts it to the internal user.
     */
    private fun toInternalLanviraUser(json: String): InternalLanviraUser =
        responseDeserializer.deserializeRawUser(json).toInternalLanviraUser()

    /**
     * Errors pass through; a success whose body cannot be read becomes a SerializationError.
     */
    private inline fun <T, R> ApiResult<T>.decode(transform: (T) -> R): ApiResult<R> =
        when (this) {
            is ApiResult.Success ->
                try {
                    // transform runs inside the try, so a deserializer or mapper exception becomes
                    // an error result instead of escaping the suspend call.
                    ApiResult.Success(transform(value))
                } catch (e: Exception) {
                    // Logs the underlying exception, because the returned message is generic.
                    logger.error("Failed to read the auth response.", e)
                    ApiResult.Error.SerializationError(
                        exception = e,
                        humanReadableMessage = "Something went wrong while deserializing the response",
                    )
                }

            is ApiResult.Error -> this
        }
}
