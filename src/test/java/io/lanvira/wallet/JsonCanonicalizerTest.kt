package io.lanvira.wallet

import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonCanonicalizerTest {
    @Test
    fun encodesPayloadAsRfc8785CanonicalJson() {
        val body = Json.decodeFromString<JsonObject>(
            """{"z":[1.0,1e21,0.000001,-0.0,123.45],"a":"x\n\u001f€","B":true,"n":null}""",
        )
        val payload = WalletApiPayload(
            version = 1,
            url = "https://example.test/v1/wallets/w1/rpc",
            method = "POST",
            headers = mapOf("lanvira-app-id" to "app"),
            body = body,
        )

        // encode returns a Result. getOrThrow turns an encoding failure into a test error.
        val bytes = RealJsonCanonicalizer()
            .encode(WalletApiPayload.serializer(JsonObject.serializer()), payload)
            .getOrThrow()

        assertEquals(
            """{"body":{"B":true,"a":"x\n\u001f€","n":null,"z":[1,1e+21,0.000001,0,123.45]},""" +
                """"headers":{"lanvira-app-id":"app"},"method":"POST",""" +
                """"url":"https://example.test/v1/wallets/w1/rpc","version":1}""",
            bytes.decodeToString(),
        )
    }
}
