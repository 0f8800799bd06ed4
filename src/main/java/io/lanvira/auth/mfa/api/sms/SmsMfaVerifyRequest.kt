package io.lanvira.auth.mfa.api.sms

import kotlinx.serialization.Serializable

/** Verification payload answering an SMS MFA challenge. */
@Serializable
data class SmsMfaVerifyRequest(val code: String)
