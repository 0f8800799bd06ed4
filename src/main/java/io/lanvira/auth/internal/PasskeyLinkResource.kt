/*
 * Names the fixed "passkeys/link" path as a parameterless Ktor resource route.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("passkeys/link")
internal data object PasskeyLinkResource
