/*
 * Each internal MFA method holds only a verifiedAt value. toMfaMethod maps it one-to-one onto the
 * public MfaMethod variant of the same name, and the sealed interface keeps that mapping
 * exhaustive.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.MfaMethod

internal sealed interface InternalMfaMethod {
    data class Sms(val verifiedAt: Long) : InternalMfaMethod

    data class Totp(val verifiedAt: Long) : InternalMfaMethod

    data class Passkey(val verifiedAt: Long) : InternalMfaMethod
}

internal fun InternalMfaMethod.toMfaMethod(): MfaMethod = when (this) {
    is InternalMfaMethod.Sms -> MfaMethod.Sms(verifiedAt)
    is InternalMfaMethod.Totp -> MfaMethod.Totp(verifiedAt)
    is InternalMfaMethod.Passkey -> MfaMethod.Passkey(verifiedAt)
}
