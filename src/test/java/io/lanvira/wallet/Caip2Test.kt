package io.lanvira.wallet

import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaCluster.Companion.caip2
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Caip2Test {
    @Test
    fun buildsAndParsesCaip2ChainIds() {
        assertEquals("eip155:8453", WalletApiCAIP2.forEip155Chain(8453).toString())

        val parsed = WalletApiCAIP2.fromString("eip155:1")!!
        assertEquals("eip155", parsed.namespace)
        assertEquals("1", parsed.reference)
        assertEquals(WalletApiCAIP2.forEip155Chain(1), parsed)
        assertNull(WalletApiCAIP2.fromString("eip155"))
        assertNull(WalletApiCAIP2.fromString("EIP155:1"))

        assertEquals("solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp", SolanaCluster.MainNet.caip2())
        assertEquals("solana:EtWTRABZaYq6iMfeYKouRu166VU2xqa1", SolanaCluster.DevNet.caip2())
    }
}
