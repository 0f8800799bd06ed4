package io.lanvira.wallet.walletApi

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * The user's wallets; with no leading slash the path resolves against the client's base URL.
 */
@Resource("wallets")
@Serializable
internal class WalletsResource {
    /**
     * One wallet, addressed by its id.
     */
    @Resource("{walletId}")
    @Serializable
    internal class Id(val parent: WalletsResource = WalletsResource(), val walletId: String) {
        /**
         * RPC calls signed by this wallet.
         */
        @Resource("rpc")
        @Serializable
        internal class Rpc(val parent: Id)
    }
}
