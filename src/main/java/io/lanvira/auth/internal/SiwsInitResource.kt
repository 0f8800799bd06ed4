package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Ktor resource for `siws/init`.
 */
@Serializable
@Resource("siws/init")
internal data object SiwsInitResource
