package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Ktor resource for `{updateAccountApiPath}/update` — the update account endpoint.
 */
@Serializable
@Resource("{updateAccountApiPath}/update")
internal class UpdateAccountResource(val updateAccountApiPath: String)
