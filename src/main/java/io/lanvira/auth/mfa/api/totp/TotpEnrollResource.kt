package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/** Typed Ktor-resources route for `mfa/totp/enroll`. */
@Serializable
@Resource("mfa/totp/enroll")
internal data object TotpEnrollResource
