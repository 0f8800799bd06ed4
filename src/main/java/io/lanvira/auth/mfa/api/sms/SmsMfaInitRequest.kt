package io.lanvira.auth.mfa.api.sms

import kotlinx.serialization.Serializable

/**
 * Request to start SMS-based MFA for the given action, optionally with the phone number to send
 * the code to.
 */
@Serializable
internal data class SmsMfaInitRequest(
    val action: String,
    val phoneNumber: String?,
)
