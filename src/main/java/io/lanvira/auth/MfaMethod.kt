/*
 * Lists the second-factor kinds, each with a verifiedAt Long.
 */
package io.lanvira.auth

sealed interface MfaMethod {
    data class Sms(val verifiedAt: Long) : MfaMethod
    data class Totp(val verifiedAt: Long) : MfaMethod
    data class Passkey(val verifiedAt: Long) : MfaMethod
}
