package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

/**
 * Asks the user signer to sign message with the session of accessToken.
 */
@Serializable
internal class UserSignerSignRequestData(
    val accessToken: String,
    val message: ByteArray,
)
