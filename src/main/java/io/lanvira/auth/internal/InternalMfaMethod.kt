package io.lanvira.auth.internal

/**
 * Each variant carries only its verification time as a Long.
 */
internal sealed interface InternalMfaMethod {
    data class Sms(val verifiedAt: Long) : InternalMfaMethod

    data class Totp(val verifiedAt: Long) : InternalMfaMethod

    data class Passkey(val verifiedAt: Long) : InternalMfaMethod
}
