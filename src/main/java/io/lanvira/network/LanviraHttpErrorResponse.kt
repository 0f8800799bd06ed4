/*
 * Serializable HTTP error body: a code plus an error message.
 */
package io.lanvira.network

import kotlinx.serialization.Serializable

@Serializable
data class LanviraHttpErrorResponse(
    val code: String,
    val error: String,
)
