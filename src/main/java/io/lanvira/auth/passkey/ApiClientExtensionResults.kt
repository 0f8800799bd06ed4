package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The client extension results the API reads; an absent extension stays null.
 */
@Serializable
internal data class ApiClientExtensionResults(
    val appid: String? = null,
    @SerialName("cred_props") val credProps: String? = null,
    @SerialName("hmac_create_secret") val hmacCreateSecret: String? = null,
)
