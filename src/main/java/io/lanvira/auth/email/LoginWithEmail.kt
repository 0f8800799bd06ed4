package io.lanvira.auth.email

import io.lanvira.auth.LanviraUser

/**
 * LoginWithEmail type definition, defines the methods available for email OTP authentication.
 */
interface LoginWithEmail {

    /**
     * Sends an OTP to the specified email address.
     *
     * This is the first step in the Email OTP Flow before calling `loginWithCode`
     *
     * @param email The email address to send the OTP to
     * @return A [Result] containing `Unit` on success
     */
    suspend fun sendCode(
        email: String,
    ): Result<Unit>

    /**
     * Confirms an email OTP code for login.
     *
     * This is the second step in the Email OTP Flow after calling `sendCode`
     *
     * @param code The OTP code sent to the user's email address
     * @param email The email address the code was sent to
     * @return A [Result] containing `LanviraUser` on success
     */
    suspend fun loginWithCode(
        code: String,
        email: String? = null,
    ): Result<LanviraUser>

    /**
     * Confirms an email OTP code for linking.
     *
     * This is the second step in the Email OTP Flow for linking after calling `sendCode`
     *
     * @param code The OTP code sent to the user's email address
     * @param email The email address the code was sent to
     * @return A [Result] containing `LanviraUser` on success
     */
    suspend fun linkWithCode(
        code: String,
        email: String? = null,
    ): Result<LanviraUser>

    /**
     * Confirms an email OTP code for updating, to change an existing authenticated user's email address.
     *
     * @param code The OTP code sent to the user's email address
     * @param email The email address the code was sent to
     * @return A [Result] containing `Unit` on success
     */
    suspend fun updateWithCode(
        code: String,
        email: String,
    ): Result<Unit>

    /**
     * Unlinks an email address from the user.
     *
     * @param email The email address to unlink
     * @return A [Result] containing `LanviraUser` on success
     */
    suspend fun unlink(email: String): Result<LanviraUser>
}
