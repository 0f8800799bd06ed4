/*
 * Describes the typed route "{loginTypeApiPath}/authenticate", filling its path segment from the
 * constructor argument.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{loginTypeApiPath}/authenticate")
internal class AuthenticateResource(val loginTypeApiPath: String)
