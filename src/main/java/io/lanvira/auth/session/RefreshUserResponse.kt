/*
 * Decoded refresh result: the user, plus an identity token that may be absent.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshUserResponse(
    val user: LanviraUserResponse,
    @SerialName("identity_token") val identityToken: String?
)
