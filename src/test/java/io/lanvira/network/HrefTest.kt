/*
 * Checks how Ktor's `ResourcesFormat.href` builds paths from `@Resource` templates. It covers a
 * required segment, an optional segment, a vararg segment, a list given to a single segment, and
 * properties with no segment, which go to the query.
 */
package io.lanvira.network

import io.ktor.resources.Resource
import io.ktor.resources.serialization.ResourcesFormat
import io.ktor.resources.href
import io.ktor.resources.ResourceSerializationException
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HrefTest {
    /**
     * `extra` has no path segment, so it is written as a query parameter.
     */
    @Serializable
    @Resource("{kind}/link")
    class Required(val kind: String, val extra: String? = null)

    /**
     * The `?` makes the id segment optional.
     */
    @Serializable
    @Resource("wallets/{id?}")
    class Optional(val id: String? = null)

    /**
     * The `...` lets the segment take every list element as its own path part.
     */
    @Serializable
    @Resource("files/{path...}")
    class Vararg(val path: List<String>)

    /**
     * A single segment bound to a list accepts one value only.
     */
    @Serializable
    @Resource("things/{ids}")
    class Repeated(val ids: List<String>)

    private val format = ResourcesFormat()

    @Test
    fun pathParametersFillSegmentsAndTheRestGoToTheQuery() {
        assertEquals("/email/link?extra=x", format.href(Required("email", "x")))
    }

    @Test
    fun optionalSegmentIsLeftOutWhenAbsent() {
        // With the id absent, the segment and its slash are both left out.
        assertEquals("/wallets", format.href(Optional()))
        assertEquals("/wallets/w1", format.href(Optional("w1")))
    }

    @Test
    fun varargSegmentTakesEveryValue() {
        assertEquals("/files/a/b", format.href(Vararg(listOf("a", "b"))))
    }

    @Test
    fun requiredSegmentWithTwoValuesThrows() {
        // Two values for the single `{ids}` segment make href throw.
        assertThrows(ResourceSerializationException::class.java) { format.href(Repeated(listOf("1", "2"))) }
    }
}
