package io.lanvira.auth.otp

/**
 * Represents the type of OTP request submission.
 */
sealed interface OtpRequestType {

    /**
     * Represents an email OTP request.
     *
     * @param email The email address to send the OTP to.
     */
    @JvmInline
    value class Email(val email: String) : OtpRequestType

    /**
     * Represents a phone OTP request.
     *
     * @param phone The phone number to send the OTP to.
     */
    @JvmInline
    value class Phone(val phone: String) : OtpRequestType
}
