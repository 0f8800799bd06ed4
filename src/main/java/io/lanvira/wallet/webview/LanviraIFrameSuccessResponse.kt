/*
 * Models successful replies from the wallet iframe, decoded from JSON with kotlinx.serialization.
 * The reply's "event" string picks one subtype of the sealed interface. Every subtype maps the
 * JSON "id" to requestId, so a caller can match a reply to its request. Wallet, RPC, signing and
 * delegation replies also carry a typed data payload, while the ready and MFA replies carry only
 * the id.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * JsonClassDiscriminator makes the "event" key, instead of the default "type", hold each subtype's
 * SerialName. For example, an object with event "lanvira:wallets:add" decodes into
 * CreateAdditionalWalletResponse.
 */
@Serializable
@JsonClassDiscriminator("event")
internal sealed interface LanviraIFrameSuccessResponse {

    val requestId: String

    @Serializable
    @SerialName("lanvira:iframe:ready")
    data class IFrameReadyResponse(
        @SerialName("id") override val requestId: String,
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:mfa:clear")
    data class ClearMfaResponse(
        @SerialName("id") override val requestId: String,
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:mfa:set-token")
    data class SetMfaTokenResponse(
        @SerialName("id") override val requestId: String,
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:wallet:create")
    data class CreateEthereumWalletResponse(
        @SerialName("id") override val requestId: String,
        val data: CreateEthereumWalletResponseData
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:solana-wallet:create")
    data class CreateSolanaWalletResponse(
        @SerialName("id") override val requestId: String,
        val data: CreateSolanaWalletResponseData
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:wallets:add")
    data class CreateAdditionalWalletResponse(
        @SerialName("id") override val requestId: String,
        val data: CreateAdditionalWalletResponseData
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:wallets:connect")
    data class ConnectWalletResponse(
        @SerialName("id") override val requestId: String,
        val data: ConnectWalletResponseData
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:wallets:recover")
    data class RecoverWalletResponse(
        @SerialName("id") override val requestId: String,
        val data: RecoverWalletResponseData
    ) : LanviraIFrameSuccessResponse

    /**
     * Because the payload type T is a type parameter, decoding this reply needs a serializer for T
     * alongside the class's own serializer.
     */
    @Serializable
    @SerialName("lanvira:wallets:rpc")
    data class WalletRpcResponse<T : Any>(
        @SerialName("id") override val requestId: String,
        val data: WalletRpcResponseData<T>
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:user-signer:sign")
    data class UserSignerSignResponse(
        @SerialName("id") override val requestId: String,
        val data: UserSignerSignResponseData
    ) : LanviraIFrameSuccessResponse

    @Serializable
    @SerialName("lanvira:delegated-actions:consent")
    data class DelegateWalletsResponse(
        @SerialName("id") override val requestId: String,
        val data: DelegateWalletsResponseData
    ) : LanviraIFrameSuccessResponse
}
