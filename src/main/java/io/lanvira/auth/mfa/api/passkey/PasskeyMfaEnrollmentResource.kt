/*
 * Ktor type-safe resource for the relative path mfa/passkeys/enrollment, without parameters.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource

import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/passkeys/enrollment")
internal data object PasskeyMfaEnrollmentResource
