package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

/**
 * The raw signature bytes the user signer produced.
 */
@Serializable
internal class UserSignerSignResponseData(
    val signature: ByteArray
)
