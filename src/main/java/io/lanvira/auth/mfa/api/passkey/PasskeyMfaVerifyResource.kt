/*
 * Ktor type-safe resource naming the passkey MFA verification endpoint path.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/passkeys/verify")
internal data object PasskeyMfaVerifyResource
