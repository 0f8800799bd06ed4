package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/** Typed Ktor-resources route for `mfa/passwordless_sms/verify`. */
@Serializable
@Resource("mfa/passwordless_sms/verify")
internal data object SmsMfaVerifyResource
