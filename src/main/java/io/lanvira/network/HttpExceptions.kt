/*
 * A Ktor response failure whose message joins the status and the reason, e.g. "Status: 404 Not
 * Found Failure: null".
 */
package io.lanvira.network

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse

class HttpExceptions(response: HttpResponse, failureReason: String?, cachedResponseText: String) : ResponseException(response, cachedResponseText) {
  override val message = "Status: ${response.status} Failure: $failureReason"
}
