/*
 * Names the fixed "passkeys/register/init" path as a parameterless Ktor resource route.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("passkeys/register/init")
internal data object PasskeyRegisterInitResource
