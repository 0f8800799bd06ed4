package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/** Typed Ktor-resources route for `mfa/totp/init`. */
@Serializable
@Resource("mfa/totp/init")
internal data object TotpInitResource
