package io.lanvira.auth.sms

import io.lanvira.auth.LanviraUser

/**
 * LoginWithSms type definition, defines the methods available for SMS OTP authentication.
 */
interface LoginWithSms {

    /**
     * Sends an OTP to the specified phone number.
     *
     * This is the first step in the SMS OTP Flow before calling `loginWithCode`
     *
     * @param phoneNumber The phone number to send the OTP to
     * @return A [Result] containing `Unit` on success
     */
    suspend fun sendCode(
        phoneNumber: String,
    ): Result<Unit>

    /**
     * Confirms an SMS OTP code for login.
     *
     * @param code The OTP code sent to the user's phone number
     * @param phoneNumber The phone number the code was sent to
     * @return A [Result] containing `LanviraUser` on success
     */
    suspend fun loginWithCode(
        code: String,
        phoneNumber: String? = null,
    ): Result<LanviraUser>

    /**
     * Confirms an SMS OTP code for linking.
     *
     * @param code The OTP code sent to the user's phone number
     * @param phoneNumber The phone number the code was sent to
     * @return A [Result] containing `LanviraUser` on success
     */
    suspend fun linkWithCode(
        code: String,
        phoneNumber: String? = null,
    ): Result<LanviraUser>

    /**
     * Confirms an SMS OTP code for updating, to change an existing authenticated user's phone number.
     *
     * @param code The OTP code sent to the new phone number
     * @param phoneNumber The phone number the code was sent to
     * @return A [Result] containing `Unit` on success
     */
    suspend fun updateWithCode(
        code: String,
        phoneNumber: String,
    ): Result<Unit>

    /**
     * Unlinks a phone number from the user.
     *
     * @param phoneNumber The phone number to unlink
     * @return A [Result] containing `LanviraUser` on success
     */
    suspend fun unlink(phoneNumber: String): Result<LanviraUser>
}
