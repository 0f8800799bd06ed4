package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * A credential type with its COSE algorithm identifier.
 */
@Serializable
internal data class PubKeyCredParam(
    val type: String,
    val alg: Int,
)
