package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

/**
 * Clears the MFA token the iframe holds for this user.
 */
@Serializable
internal data class ClearMfaRequestData(val userId: String)
