package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Ktor resource for `{unlinkAccountApiPath}/unlink` — the unlink account endpoint.
 */
@Serializable
@Resource("{unlinkAccountApiPath}/unlink")
internal class UnlinkAccountResource(val unlinkAccountApiPath: String)
