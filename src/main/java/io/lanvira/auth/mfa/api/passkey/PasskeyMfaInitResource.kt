/*
 * Ktor type-safe resource naming the passkey MFA initialization endpoint path.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/passkeys/init")
internal data object PasskeyMfaInitResource
