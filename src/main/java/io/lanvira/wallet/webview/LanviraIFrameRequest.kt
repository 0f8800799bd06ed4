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

/**
 * Event names exchanged with the iframe, all prefixed "lanvira:"; editing any string changes the
 * name sent or expected on the wire.
 */
const val DelegateWalletsEventName = "lanvira:delegated-actions:consent"

const val CreateEthereumWalletEventName = "lanvira:wallet:create"

const val CreateSolanaWalletEventName = "lanvira:solana-wallet:create"

const val CreateAdditionalWalletEventName = "lanvira:wallets:add"

const val WalletRecoverEventName = "lanvira:wallets:recover"

const val WalletConnectEventName = "lanvira:wallets:connect"

const val RpcRequestEventName = "lanvira:wallets:rpc"

const val UserSignEventName = "lanvira:user-signer:sign"

const val SetMfaTokenEventName = "lanvira:mfa:set-token"

const val ClearMfaEventName = "lanvira:mfa:clear"

const val IFrameReadyEventName = "lanvira:iframe:ready"
