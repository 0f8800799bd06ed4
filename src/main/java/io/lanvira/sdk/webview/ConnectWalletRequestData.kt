/*
 * Serializable request payload holding an access token, chain type and entropy pair, built either
 * from raw values or from an EmbeddedWalletDetails.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectWalletRequestData(
    val accessToken: String,
    val chainType: String,
    val entropyId: String,
    val entropyIdVerifier: String,
) {
    /**
     * Lifts the nested entropy fields to top-level properties, so only the flat
     * primary-constructor form is what kotlinx serialization writes.
     */
    constructor(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): this(
        accessToken = accessToken,
        chainType = embeddedWalletDetails.chainType,
        entropyId = embeddedWalletDetails.entropyWalletDetails.entropyId,
        entropyIdVerifier = embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier
    )
}
