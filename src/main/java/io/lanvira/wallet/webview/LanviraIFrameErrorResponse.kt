/*
 * Models a serializable error reply to an iframe request: the request id, its event, and an error
 * type and message.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * requestId is serialized under the key "id", matching the id field of LanviraIFrameRequest.
 */
@Serializable
data class LanviraIFrameErrorResponse(
    @SerialName("id") val requestId: String,
    val event: LanviraEventType,
    val error: ErrorData
) {

    @Serializable
    data class ErrorData(val type: String, val message: String)
}
