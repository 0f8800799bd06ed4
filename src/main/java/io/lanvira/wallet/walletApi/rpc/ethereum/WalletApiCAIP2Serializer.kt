/*
 * Maps a WalletApiCAIP2 to a single string value and back for kotlinx.serialization: encoding
 * writes the identifier's canonical text, and decoding reads a string and validates it through
 * WalletApiCAIP2.fromString.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object WalletApiCAIP2Serializer : KSerializer<WalletApiCAIP2> {
    // Serialized as a primitive string.
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("WalletApiCAIP2", PrimitiveKind.STRING)

    override fun serialize(
        encoder: Encoder,
        value: WalletApiCAIP2,
    ) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): WalletApiCAIP2 {
        val string = decoder.decodeString()
        // A string that fails the CAIP-2 pattern, such as "eip155" with no reference, makes
        // requireNotNull throw IllegalArgumentException and stops decoding.
        return requireNotNull(
            WalletApiCAIP2.fromString(string),
        ) { "Chain ID must be a valid CAIP-2 chain ID, e.g. 'eip155:1'" }
    }
}
