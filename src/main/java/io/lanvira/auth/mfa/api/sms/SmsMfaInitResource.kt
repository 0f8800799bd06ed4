/*
 * Parameterless Ktor resource for starting SMS MFA, so its path carries no variables.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "mfa/passwordless_sms/init")
internal object SmsMfaInitResource
