/*
 * Checks how `ApiResult` maps successes and converts errors into `Result` failures carrying a
 * `LanviraApiException`.
 */
package io.lanvira.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiResultTest {
    @Test
    fun mapToNullBecomesSerializationError() {
        // A mapping that yields null turns the success into a serialization error instead of a
        // null success.
        val mapped = ApiResult.Success("x").map<String?, String> { null }
        assertTrue(mapped is ApiResult.Error.SerializationError)
    }

    @Test
    fun httpErrorCarriesStatusAndBodyIntoTheException() {
        val body = LanviraHttpErrorResponse(code = "invalid_code", error = "Invalid code")
        val cause = Throwable("boom")
        // `toResult` turns the HTTP error into a failure whose exception keeps the status, the
        // same body object, the message and the same cause.
        val failure = ApiResult.Error.HttpError(422, body, cause, "Invalid code").toResult().exceptionOrNull()
            as LanviraApiException
        assertEquals(422, failure.statusCode)
        assertSame(body, failure.responseBody)
        assertEquals("Invalid code", failure.message)
        assertSame(cause, failure.cause)
    }

    @Test
    fun otherErrorsHaveNoStatusOrBody() {
        // A non-HTTP error has neither a status nor a body.
        val failure = ApiResult.Error.NoNetworkError.toResult().exceptionOrNull() as LanviraApiException
        assertEquals(null, failure.statusCode)
        assertEquals(null, failure.responseBody)
    }
}
