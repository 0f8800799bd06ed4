package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

/**
 * Generic payload; encoding needs a serializer for the concrete T given at the call site.
 */
@Serializable
data class LanviraIFrameRequest<T>(
    val id: String,
    val event: LanviraEventType,
    val data: T
)
