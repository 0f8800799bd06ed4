/*
 * Holds the relying party id and name; kotlinx requires both strings when deserializing.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiRelyingPartyInfo(
    val id: String,
    val name: String,
)
