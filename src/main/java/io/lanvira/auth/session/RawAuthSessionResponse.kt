package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sessionUpdateAction must be present in the body; the three token fields are nullable.
 */
@Serializable
internal data class RawAuthSessionResponse(
    val user: LanviraUserResponse,
    // When a user logs in for the first time in a Lanvira client, both `token` and `identity_token`
    // may be null.
    val token: String?,
    @SerialName("refresh_token") val refreshToken: String?,
    @SerialName("session_update_action") val sessionUpdateAction: String,
    @SerialName("identity_token") val identityToken: String?,
)
