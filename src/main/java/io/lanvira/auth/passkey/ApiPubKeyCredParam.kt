/*
 * Serializable pair of a credential type and an integer algorithm identifier.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiPubKeyCredParam(
    val type: String,
    val alg: Int,
)
