/*
 * Sends an analytics event to the backend and logs the outcome instead of returning it. logEvent
 * loads the client analytics id, builds a string map body from the event, and posts it to
 * AnalyticsResource through the shared Ktor client with headers added for AuthType.None. Request
 * outcomes, including a request skipped while the network is confirmed disconnected, are folded
 * into an ApiResult that only feeds the closing log line.
 */
package io.lanvira.analytics

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAnalyticsRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
) : AnalyticsRepository {

    override suspend fun logEvent(event: AnalyticsEvent) {
        // The id is loaded on every call, outside the try, so a failure here is not turned into an
        // ApiResult.
        val clientAnalyticsId = clientAnalyticsIdRepository.loadClientAnalyticsId()
        val requestBody: Map<String, String> = event.requestBody(clientAnalyticsId)
        val authType: AuthType = AuthType.None

        // Only a confirmed disconnect skips the request; any other network state still attempts
        // the post.
        val result: ApiResult<Unit> = if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            ApiResult.Error.NoNetworkError
        } else {
            val client = ktorWrapper.ktorProvider.httpClient
            try {
                val response = client.post(AnalyticsResource) {
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(requestBody)
                }
                // Decoding is wrapped here so a bad response body becomes a GenericError rather
                // than reaching the SerializationException catch below.
                val body = runCatching { response.body<Unit>() }
                val decodeError = body.exceptionOrNull()
                if (decodeError == null) {
                    ApiResult.Success(body.getOrThrow())
                } else {
                    ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
                }
            } catch (e: ClientRequestException) {
                // Reading the error body is best effort; if it fails, errorResponse is null and
                // the message falls back to the default.
                val errorResponse = runCatching {
                    e.response.body<LanviraHttpErrorResponse?>()
                }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong",
                )
            } catch (e: HttpExceptions) {
                val errorResponse = runCatching {
                    e.response.body<LanviraHttpErrorResponse?>()
                }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong",
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                // This catch must stay ahead of the Exception catch, which would otherwise swallow
                // coroutine cancellation.
                throw e
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, "Something went wrong")
            }
        }

        // Request failures caught above are logged here as a result and never rethrown to the
        // caller; only a cancellation is rethrown.
        lanviraLogger.internal("Logged ${event.name()} analytics event. Result: $result")
    }
}
