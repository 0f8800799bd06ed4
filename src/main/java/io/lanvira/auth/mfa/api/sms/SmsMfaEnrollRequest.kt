/*
 * Serializable request body pairing the received SMS code with the phone number being enrolled.
 */
package io.lanvira.auth.mfa.api.sms

import kotlinx.serialization.Serializable

@Serializable
internal data class SmsMfaEnrollRequest(
    val code: String,
    val phoneNumber: String,
)
