/*
 * encode turns the value into a JsonElement with the default Json, then appendCanonical writes it
 * out recursively. Keys and strings go through appendString and numbers through canonicalNumber,
 * and the text is then turned into UTF-8 bytes. Any exception along the way, including a failed
 * require, comes back as a failed Result.
 */
package io.lanvira.wallet.walletApi

import java.math.BigDecimal
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject

/**
 * RFC 8785 (JCS): object members sorted by the UTF-16 code units of their names, no whitespace,
 * strings with minimal escaping and numbers in the ECMAScript shortest form.
 */
@Inject
class RealJsonCanonicalizer : JsonCanonicalizer {
    /**
     * The default Json settings decide which fields of the value reach the element.
     */
    private val json = Json

    override fun <T> encode(serializer: SerializationStrategy<T>, value: T): Result<ByteArray> =
        runCatching {
            val element = json.encodeToJsonElement(serializer, value)
            buildString { appendCanonical(element) }.encodeToByteArray()
        }

    private fun StringBuilder.appendCanonical(element: JsonElement) {
        // JsonNull is matched before JsonPrimitive because JsonNull is itself a JsonPrimitive.
        when (element) {
            is JsonObject -> {
                append('{')
                // String.compareTo compares UTF-16 code units, as RFC 8785 requires.
                element.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) append(',')
                    // Member names are escaped the same way as string values.
                    appendString(key)
                    append(':')
                    appendCanonical(element.getValue(key))
                }
                append('}')
            }
            is JsonArray -> {
                append('[')
                element.forEachIndexed { index, item ->
                    if (index > 0) append(',')
                    appendCanonical(item)
                }
                append(']')
            }
            is JsonNull -> append("null")
            is JsonPrimitive -> when {
                element.isString -> appendString(element.content)
                // An unquoted primitive that is not true or false is treated as a number.
                element.content == "true" || element.content == "false" -> append(element.content)
                else -> append(canonicalNumber(element.content))
            }
        }
    }

    private fun StringBuilder.appendString(value: String) {
        append('"')
        for (char in value) {
            when (char) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else ->
                    if (char < '\u0020') {
                        append("\\u").append(char.code.toString(16).padStart(4, '0'))
                    } else {
                        append(char)
                    }
            }
        }
        append('"')
    }

    /**
     * Formats a JSON number as ECMAScript's Number.prototype.toString does for the IEEE-754 double
     * it denotes.
     */
    private fun canonicalNumber(literal: String): String {
        val double = literal.toDouble()
        // A literal beyond the double range, such as 1e400, becomes Infinity and fails the encode.
        require(double.isFinite()) { "Number $literal cannot be represented in canonical JSON" }
        // -0.0 also equals 0.0, so it is written as "0".
        if (double == 0.0) return "0"
        val sign = if (double < 0) "-" else ""
        // Double.toString gives the shortest digits that round-trip (JDK 19+).
        val decimal = BigDecimal(Math.abs(double).toString()).stripTrailingZeros()
        val digits = decimal.unscaledValue().toString()
        val k = digits.length
        // k is the number of significant digits and n is where the decimal point falls after them.
        // For 123.45 the digits are 12345 with scale 2, so k = 5 and n = 3, giving "123.45".
        val n = k - decimal.scale()
        val body = when {
            // For 1e20, the digits are "1", k = 1 and n = 21, so the number is written as 1
            // followed by twenty zeros.
            n in k..21 -> digits + "0".repeat(n - k)
            n in 1..21 -> digits.substring(0, n) + "." + digits.substring(n)
            // For 0.000001, the digits are "1" and n = -5, which gives "0.000001".
            n in -5..0 -> "0." + "0".repeat(-n) + digits
            else -> {
                val exponent = n - 1
                val exponentText = if (exponent < 0) "e-${-exponent}" else "e+$exponent"
                // For 1.5e-7, the digits are "15" with scale 8, so n = -6 and the exponent is -7,
                // which gives "1.5e-7". For 1e21, n = 22, which gives "1e+21".
                val mantissa = if (k == 1) digits else digits[0] + "." + digits.substring(1)
                mantissa + exponentText
            }
        }
        return sign + body
    }
}
