/*
 * Checks that WalletApiCAIP2.fromString splits "eip155:1" into namespace and reference, that the
 * result equals forEip155Chain(1), and that it returns null with no colon or an uppercase
 * namespace.
 */
package io.lanvira.wallet

import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Caip2Test {
    @Test
    fun parsesOnlyWellFormedCaip2ChainIds() {
        val parsed = WalletApiCAIP2.fromString("eip155:1")!!
        assertEquals("eip155", parsed.namespace)
        assertEquals("1", parsed.reference)
        assertEquals(WalletApiCAIP2.forEip155Chain(1), parsed)
        assertNull(WalletApiCAIP2.fromString("eip155"))
        assertNull(WalletApiCAIP2.fromString("EIP155:1"))
    }
}
