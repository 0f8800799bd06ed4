/*
 * Exception carrying an API failure's HTTP status and decoded error body, both nullable.
 */
package io.lanvira.network

class LanviraApiException(
    val statusCode: Int?,
    val responseBody: LanviraHttpErrorResponse?,
    message: String,
    cause: Throwable,
) : Exception(message, cause)
