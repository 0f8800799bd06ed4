/*
 * Converts a Quantity to a JSON string and back. serialize writes hexString, and deserialize
 * accepts the raw text of a JSON number or string, then trims and parses it.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decodes a quantity given as a JSON number, a decimal string or a 0x-hex string; always encodes
 * it as 0x-hex.
 */
object QuantitySerializer : KSerializer<Quantity> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Quantity", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Quantity) {
        encoder.encodeString(value.hexString)
    }

    override fun deserialize(decoder: Decoder): Quantity {
        val text = if (decoder is JsonDecoder) {
            // content returns the literal text of a number or a string alike, so 26 and "0x1a"
            // give "26" and "0x1a"; an object or an array throws here.
            decoder.decodeJsonElement().jsonPrimitive.content
        } else {
            decoder.decodeString()
        }
        // trim lets surrounding spaces through, so " 0x1a " parses to 26.
        return Quantity.parse(text.trim())
    }
}
