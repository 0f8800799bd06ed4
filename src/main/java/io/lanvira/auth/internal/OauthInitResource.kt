/*
 * Names the fixed "oauth/init" path as a parameterless, type-safe Ktor resource route.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("oauth/init")
internal data object OauthInitResource
