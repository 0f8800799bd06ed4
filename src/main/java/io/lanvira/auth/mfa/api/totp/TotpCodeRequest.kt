package io.lanvira.auth.mfa.api.totp

import kotlinx.serialization.Serializable

/** Authenticator (TOTP) code payload. */
@Serializable
data class TotpCodeRequest(val code: String)
