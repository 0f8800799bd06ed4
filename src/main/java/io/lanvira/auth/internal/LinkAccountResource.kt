/*
 * Ktor typed resource whose loginTypeApiPath fills the path segment before /link.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{loginTypeApiPath}/link")
internal class LinkAccountResource(val loginTypeApiPath: String)
