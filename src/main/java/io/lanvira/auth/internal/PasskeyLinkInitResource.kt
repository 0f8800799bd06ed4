/*
 * Names the fixed "passkeys/link/init" path as a parameterless Ktor resource route.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("passkeys/link/init")
internal data object PasskeyLinkInitResource
