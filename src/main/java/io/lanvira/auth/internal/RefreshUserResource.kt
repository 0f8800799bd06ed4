package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Ktor resource for `users/me` — the refresh-user endpoint.
 */
@Serializable
@Resource("users/me")
internal data object RefreshUserResource
