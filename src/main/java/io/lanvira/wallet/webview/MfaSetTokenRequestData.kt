/*
 * Serializable pair of access token and MFA token; both fields required, non-null.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class MfaSetTokenRequestData(val accessToken: String, val mfaToken: String)
