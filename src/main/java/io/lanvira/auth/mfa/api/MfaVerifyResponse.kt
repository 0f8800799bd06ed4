/*
 * Serializable payload with one required token; decoding fails if it is absent.
 */
package io.lanvira.auth.mfa.api

import kotlinx.serialization.Serializable

@Serializable
data class MfaVerifyResponse(
  val token: String,
)
