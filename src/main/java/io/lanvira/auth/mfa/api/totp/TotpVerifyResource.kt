package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Typed Ktor resource for the relative path mfa/totp/verify.
 */
@Serializable
@Resource("mfa/totp/verify")
internal data object TotpVerifyResource
