/*
 * Decodes an unsigned transaction whose quantities arrive as a hex string, a decimal string or a
 * JSON number. It then checks that toWalletApi writes each quantity as lowercase hex under
 * snake_case keys, and that the original form survives an encode–decode round trip.
 */
package io.lanvira.wallet

import io.lanvira.wallet.walletApi.rpc.ethereum.UnsignedEthereumTransaction
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiUnsignedEthereumTransaction
import io.lanvira.wallet.walletApi.rpc.ethereum.toWalletApi
import java.math.BigInteger
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class UnsignedEthereumTransactionTest {
    /**
     * With explicitNulls off, null fields are left out when encoding and absent fields decode as
     * null, so the expected JSON has only the keys that were set.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    @Test
    fun decodesQuantitiesInAnyFormAndSendsThemAsHex() {
        val unsigned = json.decodeFromString(
            UnsignedEthereumTransaction.serializer(),
            """{"to":"0xabc","value":"0xde0b6b3a7640000","nonce":"5","gasLimit":21000,"chainId":8453,"type":2}""",
        )
        // 0xde0b6b3a7640000 is 10^18, so the hex string decodes to that BigInteger.
        assertEquals(BigInteger("1000000000000000000"), unsigned.value!!.value)
        assertEquals(8453, unsigned.chainId!!.number)

        val walletApi = unsigned.toWalletApi()
        // The decimal string nonce "5" becomes "0x5", and the number 21000 becomes "0x5208"
        // (5·4096 + 2·256 + 8). The hex value is kept unchanged.
        assertEquals(
            WalletApiUnsignedEthereumTransaction(
                to = "0xabc", nonce = "0x5", gasLimit = "0x5208", value = "0xde0b6b3a7640000", chainId = 8453, type = 2,
            ),
            walletApi,
        )
        assertEquals(
            """{"to":"0xabc","nonce":"0x5","gas_limit":"0x5208","value":"0xde0b6b3a7640000","chain_id":8453,"type":2}""",
            json.encodeToString(WalletApiUnsignedEthereumTransaction.serializer(), walletApi),
        )
        // Encoding the decoded transaction and decoding it again must give an equal object.
        assertEquals(
            unsigned,
            json.decodeFromString(
                UnsignedEthereumTransaction.serializer(),
                json.encodeToString(UnsignedEthereumTransaction.serializer(), unsigned),
            ),
        )
    }
}
