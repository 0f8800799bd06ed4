/*
 * Splits a token on dots into exactly three segments. It Base64URL-decodes the first two into JSON
 * objects that keep only primitive-valued entries, and keeps the third segment as the raw
 * signature string without decoding it.
 */
package io.lanvira.auth.jwt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject
import kotlin.io.encoding.Base64

/**
 * Inject implementation of [DecodeJwt] that uses Kotlinx.serializable and Base64 decodings.
 */
@Inject
internal class RealDecodeJwt : DecodeJwt {
    /**
     * JSON parser instance configured to ignore unknown keys.
     */
    private val json by lazy {
        Json {
            ignoreUnknownKeys = true
        }
    }

    override fun invoke(jwtToken: String): Jwt {
        val parts = jwtToken.split(".")
        require(parts.size == 3) { "Invalid JWT format: expected 3 parts" }

        return Jwt(
            header = decodeJWTPart(parts[0]),
            claims = decodeJWTPart(parts[1]),
            signature = parts[2],
        )
    }

    private fun decodeJWTPart(base64UrlPart: String): Map<String, JsonPrimitive> {
        // Converts the URL-safe alphabet to standard Base64 and pads to a multiple of four; for
        // example, a 22-character segment gets two "=" added, while a 20-character one gets none
        // because (4 - 0) % 4 is 0.
        val data =
            base64UrlPart
                .replace('-', '+')
                .replace('_', '/')
                .padEnd(
                    base64UrlPart.length + (4 - base64UrlPart.length % 4) % 4,
                    '=',
                ).let { str -> Base64.decode(str).decodeToString() }

        val element = json.parseToJsonElement(data)
        return if (element is JsonObject) {
            // Nested objects and arrays are dropped, so claims such as an audience list do not
            // appear in the map.
            return element.entries.mapNotNull { (key, value) ->
                if (value is JsonPrimitive) key to value else null
            }.toMap()
        } else {
            emptyMap()
        }
    }
}
