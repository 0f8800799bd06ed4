/*
 * Enumerates event kinds; kotlinx.serialization reads and writes each constant as its namespaced
 * SerialName string rather than its Kotlin name.
 */
package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LanviraEventType {

    /**
     * Renaming a constant keeps its serialized string, but editing a SerialName string changes the
     * encoded value and the only one accepted on decoding.
     */
    @SerialName("lanvira:iframe:ready")
    Ready,

    @SerialName("lanvira:wallet:create")
    CreateEthereumWallet,

    @SerialName("lanvira:solana-wallet:create")
    CreateSolanaWallet,

    @SerialName("lanvira:wallets:add")
    CreateAdditional,

    @SerialName("lanvira:wallets:connect")
    Connect,

    @SerialName("lanvira:wallets:recover")
    Recover,

    @SerialName("lanvira:wallets:rpc")
    Rpc,

    @SerialName("lanvira:user-signer:sign")
    UserSign,

    @SerialName("lanvira:mfa:set-token")
    SetMfaToken,

    @SerialName("lanvira:mfa:clear")
    ClearMfa,

    @SerialName("lanvira:delegated-actions:consent")
    DelegateWallets,

}
