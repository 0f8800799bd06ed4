package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Ktor resource for `siwe/init`.
 */
@Serializable
@Resource("siwe/init")
internal data object SiweInitResource
