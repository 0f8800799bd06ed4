package io.lanvira.auth.mfa.api.sms

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult

/**
 * SMS MFA calls for a signed-in user. Initialize sends a code first. Then enroll uses that code on
 * first setup, with the same phone number, or verify uses it once the user is already enrolled,
 * with no number. Initialize and unenroll also need an MFA token, while enroll and verify need
 * only the auth token and the code.
 */
internal interface SmsMfaRepository {

    /**
     * Initializes SMS based Multi-Factor Authentication process for registered or authenticated user.
     * Sends one-time passcode to the provided phone number.
     *
     * @param phoneNumber User's phone number that will be used for sending the MFA code.
     * @param authToken User's authentication token used for authorization of the request.
     * @param mfaToken MFA token sent with the request.
     */
    suspend fun initialize(phoneNumber: String?, authToken: String, mfaToken: String?): ApiResult<Unit>

    /**
     * Enrolls registered or authenticated user into SMS based Multi-Factor Authentication.
     *
     * @param phoneNumber User's phone number that will be used for sending the MFA code.
     * @param code The received code sent to phone number
     * @param authToken User's authentication token used for authorization of the request.
     */
    suspend fun enroll(phoneNumber: String, code: String, authToken: String): ApiResult<LanviraUserResponse>

    /**
     * Verifies SMS based Multi-Factor Authentication for user that is already enrolled.
     *
     * @param code The received code sent to phone number
     * @param authToken User's authentication token used for authorization of the request.
     */
    suspend fun verify(code: String, authToken: String): ApiResult<MfaVerifyResponse>

    /**
     * Unenrolls registered or authenticated user from SMS based Multi-Factor Authentication.
     *
     * @param authToken User's authentication token used for authorization of the request.
     * @param mfaToken MFA token sent with the request.
     */
    suspend fun unenroll(authToken: String, mfaToken: String): ApiResult<Unit>
}
