/*
 * Extends the embedded wallet contract with an Ethereum RPC provider.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWallet

public interface EmbeddedEthereumWallet : EmbeddedWallet {
    public val provider: EmbeddedEthereumWalletProvider
}
