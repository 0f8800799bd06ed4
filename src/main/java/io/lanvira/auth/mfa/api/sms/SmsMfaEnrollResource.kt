/*
 * Parameterless Ktor resource for SMS MFA enrollment, so its path carries no variables.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "mfa/passwordless_sms/enroll")
internal object SmsMfaEnrollResource
