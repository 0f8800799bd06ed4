/*
 * Ktor resource that maps to the "sessions" path used to refresh tokens.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("sessions")
@Serializable
data object RefreshSessionResource
