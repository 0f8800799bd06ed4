package io.lanvira.auth

/**
 * Sealed interface representing different types of accounts that can be updated for a user.
 * This sealed interface enumerates the possible types of accounts that can be updated, such as
 * SMS accounts and email accounts.
 */
sealed interface UpdateAccountType {

    /**
     * Represents an SMS account to be updated for a user.
     * @property oldPhoneNumber The old phone number associated with the SMS account.
     * @property newPhoneNumber The new phone number to be associated with the SMS account.
     * @property code The code to verify the phone number.
     */
    data class Sms(val oldPhoneNumber: String, val newPhoneNumber: String, val code: String) : UpdateAccountType

    /**
     * Represents an email account to be updated for a user.
     * @property oldEmail The old email address associated with the email account.
     * @property newEmail The new email address to be associated with the email account.
     * @property code The code to verify the email address.
     */
    data class Email(val oldEmail: String, val newEmail: String, val code: String) : UpdateAccountType
}
