package io.lanvira.auth

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.network.ApiResult

/**
 * Server-facing auth calls, each returning its outcome wrapped in ApiResult. The null defaults on
 * generateOAuthUrl and unlink are declared only here. Kotlin forbids overriding functions from
 * redeclaring default values, so implementations always inherit these.
 */
internal interface AuthRepository {
    /**
     * Authenticates a user with the provided login type.
     */
    suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse>

    /**
     * Refreshes a user's session with the provided tokens and login method.
     */
    suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod?
    ): ApiResult<AuthSessionResponse>

    /**
     * Sends an OTP to the specified address (email or phone number).
     */
    suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit>

    /**
     * Generates a SIWE message for the wallet address of the logged in user to sign.
     */
    suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage>

    /**
     * Generates a SIWS message for the wallet address of the logged in user to sign.
     */
    suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage>

    /**
     * Generates passkey registration options for signup.
     */
    suspend fun generatePasskeySignupOptions(
        relyingParty: String
    ): ApiResult<RegistrationOptions>

    /**
     * Generates passkey authentication options for login.
     */
    suspend fun generatePasskeyAuthenticationOptions(
        relyingParty: String
    ): ApiResult<AuthenticationOptions>

    /**
     * Generates passkey registration options for an authenticated user.
     */
    suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String
    ): ApiResult<RegistrationOptions>

    /**
     * Generates an OAuth URL.
     */
    suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String? = null
    ): ApiResult<OAuthInitResponse>

    /**
     * Refreshes user data from the server.
     */
    suspend fun refreshUser(authToken: String): ApiResult<InternalLanviraUser>

    /**
     * Updates user information.
     */
    suspend fun update(
        accountType: UpdateAccountType,
        authToken: String
    ): ApiResult<InternalLanviraUser>

    /**
     * Links a user account.
     */
    suspend fun link(
        linkType: LinkType,
        authToken: String
    ): ApiResult<InternalLanviraUser>

    /**
     * Unlinks a user account.
     */
    suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String? = null
    ): ApiResult<InternalLanviraUser>

    /**
     * Unlike unlink, mfaToken is non-null here, so callers must already hold an MFA token before
     * removing a passkey. removeAsMfa is sent along with the credential id in the same call.
     */
    suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String
    ): ApiResult<InternalLanviraUser>
}
