/*
 * Names the fixed "passkeys/authenticate/init" path as a parameterless Ktor resource route.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("passkeys/authenticate/init")
internal data object PasskeyAuthenticateInitResource
