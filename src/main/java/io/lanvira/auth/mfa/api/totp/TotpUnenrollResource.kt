package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Typed Ktor resource for the relative path mfa/totp/unenroll, private to this file.
 */
@Serializable
@Resource("mfa/totp/unenroll")
private data object TotpUnenrollResource
