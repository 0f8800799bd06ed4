/*
 * Sends GET, POST, PATCH and DELETE requests through the injected Ktor client and folds each
 * outcome into an ApiResult instead of letting an Exception escape. Each request method first
 * checks the network state and returns NoNetworkError without a request if a disconnect is
 * confirmed. Inside the request block it runs the caller's builder, then addAdditionalHeaders,
 * then any body, so the analytics id, client header and optional bearer token go out on each call.
 * A decoded body becomes Success, while failures map to HttpError, SerializationError or
 * GenericError depending on what was thrown.
 */
package io.lanvira.network

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.lanvira.BuildKonfig
import io.lanvira.analytics.ClientAnalyticsIdRepository
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Header names added by addAdditionalHeaders; the authorization one is sent only when
 * AuthType.Authorization is passed.
 */
private const val HEADER_AUTHORIZATION = "Authorization"

private const val HEADER_LANVIRA_CLIENT_ANALYTICS_ID = "lanvira-ca-id"

private const val HEADER_LANVIRA_CLIENT = "lanvira-client"

/**
 * The request methods are public inline functions with reified types, and Kotlin lets those reach
 * only public members, which is why ktorProvider, networkStateManager and addAdditionalHeaders are
 * not private while the settings and analytics repository, used only by private helpers, are.
 */
@Inject
class KtorWrapper(
    private val lanviraInternalSettings: LanviraInternalSettings?,
    val ktorProvider: KtorProvider,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
    val networkStateManager: NetworkStateManager,
) {

    /**
     * Reified R lets response.body<R>() decode into the caller's type, and T is a Ktor resource
     * class that the resources plugin turns into the URL. The builder runs before the extra
     * headers, so headers it appends are kept alongside them, since append adds values rather than
     * replacing them.
     */
    suspend inline fun <reified T : Any, reified R : Any> getResult(
        resource: T,
        authType: AuthType,
        builder: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<R> {
        // Only a confirmed disconnect short-circuits here; any other network state lets the
        // request proceed.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorProvider.httpClient
        return try {
            val response = client.get(resource) {
                builder()

                // Called inside the try, so a failure while loading the analytics id goes through
                // the catch blocks below rather than escaping.
                addAdditionalHeaders(this, authType)
            }
            // Decoding failures are caught here and become GenericError, not SerializationError,
            // so the SerializationException catch below only sees ones thrown while the request
            // itself is built or sent.
            runCatching { response.body<R>() }
                .fold(
                    onSuccess = {
                        ApiResult.Success(value = it)
                    },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            exception = it,
                            humanReadableMessage = "The was an issue decoding the network response.",
                        )

                    },
                )
        } catch (e: ClientRequestException) {
            // The error body may be missing or may not match LanviraHttpErrorResponse. In either
            // case it becomes null and the message falls back to the generic text.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            // Ktor throws ClientRequestException for 4xx statuses when the client validates
            // responses; e.g. a 401 whose body parses with error "Invalid token" gives
            // HttpError(code = 401, humanReadableMessage = "Invalid token").
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exceptions: HttpExceptions) {
            // HttpExceptions is handled the same way as ClientRequestException, reading the status
            // and trying to parse the error body from the response it carries.
            val errorBody = runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = exceptions.response.status.value,
                responseBody = errorBody,
                exception = exceptions,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            // Reached when serialization fails outside the runCatching above, for example while a
            // request body is encoded.
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            // Catch-all, so any other Exception from the request, including connection failures,
            // becomes a GenericError with a fixed message.
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    /**
     * Same flow and error mapping as getResult, with a request body added.
     */
    suspend inline fun <reified T : Any, reified B : Any, reified R : Any> postResult(
        resource: T,
        body: B?,
        authType: AuthType,
        builder: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<R> {
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorProvider.httpClient
        return try {
            val response = client.post(resource) {
                builder()

                addAdditionalHeaders(this, authType)

                // Applied last, after the builder and headers, so this body replaces any body the
                // builder set; B is reified so the content converter knows the type to serialize.
                setBody(body)
            }

            runCatching { response.body<R>() }
                .fold(
                    onSuccess = {
                        ApiResult.Success(value = it)
                    },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            exception = it,
                            humanReadableMessage = "The was an issue decoding the network response.",
                        )
                    },
                )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exceptions: HttpExceptions) {
            val errorBody = runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = exceptions.response.status.value,
                responseBody = errorBody,
                exception = exceptions,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    /**
     * Variant for a plain URL string instead of a typed resource: it sets the method to POST by
     * hand through request() and takes no builder, so only the headers and body are configured.
     */
    suspend inline fun <reified B : Any, reified R : Any> postResult(
        url: String,
        body: B?,
        authType: AuthType,
    ): ApiResult<R> {
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorProvider.httpClient
        return try {
            val response = client.request(url) {
                method = HttpMethod.Post

                addAdditionalHeaders(this, authType)

                setBody(body)
            }

            runCatching { response.body<R>() }
                .fold(
                    onSuccess = {
                        ApiResult.Success(value = it)
                    },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            exception = it,
                            humanReadableMessage = "The was an issue decoding the network response.",
                        )
                    },
                )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exceptions: HttpExceptions) {
            val errorBody = runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = exceptions.response.status.value,
                responseBody = errorBody,
                exception = exceptions,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    /**
     * PATCH counterpart of the resource-based postResult, with the same order of builder, headers
     * and body and the same error mapping.
     */
    suspend inline fun <reified T : Any, reified B: Any, reified R : Any> patchResult(
        resource: T,
        body: B?,
        authType: AuthType,
        builder: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<R> {
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorProvider.httpClient
        return try {
            val response = client.patch(resource) {
                builder()

                addAdditionalHeaders(this, authType)

                setBody(body)
            }

            runCatching { response.body<R>() }
                .fold(
                    onSuccess = {
                        ApiResult.Success(value = it)
                    },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            exception = it,
                            humanReadableMessage = "The was an issue decoding the network response.",
                        )

                    },
                )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exceptions: HttpExceptions) {
            val errorBody = runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = exceptions.response.status.value,
                responseBody = errorBody,
                exception = exceptions,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    /**
     * DELETE with no builder and no body, so only the standard headers are added; the response is
     * still decoded into R, and a decoding failure returns GenericError.
     */
    suspend inline fun <reified T : Any, reified R : Any> deleteResult(
        resource: T,
        authType: AuthType,
    ): ApiResult<R> {
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorProvider.httpClient
        return try {
            val response = client.delete(resource) {
                addAdditionalHeaders(this, authType)
            }
            runCatching { response.body<R>() }
                .fold(
                    onSuccess = {
                        ApiResult.Success(value = it)
                    },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            exception = it,
                            humanReadableMessage = "The was an issue decoding the network response.",
                        )
                    },
                )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exceptions: HttpExceptions) {
            val errorBody = runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
            ApiResult.Error.HttpError(
                code = exceptions.response.status.value,
                responseBody = errorBody,
                exception = exceptions,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    /**
     * Adds the analytics id header, then the client header, then the bearer token only for
     * AuthType.Authorization; it suspends because the analytics id comes from the repository.
     */
    suspend fun addAdditionalHeaders(
        requestBuilder: HttpRequestBuilder,
        authType: AuthType
    ) {
        addClientAnalyticsIdHeader(requestBuilder)
        addLanviraClientHeader(requestBuilder)
        // AuthType is sealed, so this when must cover every subtype; adding a new AuthType stops
        // compilation here until it is handled.
        when (authType) {
            AuthType.None -> Unit // Do nothing
            is AuthType.Authorization -> addAuthorizationHeader(requestBuilder, authType.accessToken)
        }
    }

    /**
     * Asks the repository for the id on each request, since every request method calls
     * addAdditionalHeaders once.
     */
    private suspend fun addClientAnalyticsIdHeader(requestBuilder: HttpRequestBuilder) {
        val clientAnalyticsId =
            clientAnalyticsIdRepository.loadClientAnalyticsId()
        requestBuilder.headers {
            append(HEADER_LANVIRA_CLIENT_ANALYTICS_ID, clientAnalyticsId)
        }
    }

    private fun addLanviraClientHeader(requestBuilder: HttpRequestBuilder) {
        val sdkVersion = BuildKonfig.sdkVersion

        // Without internal settings the value is "android:" plus BuildKonfig's SDK version; with
        // settings it uses their platform and version instead, e.g. platform "custom" and version
        // "3.1" give "custom-android:3.1".
        val lanviraClient = when (lanviraInternalSettings) {
            null -> "android:$sdkVersion"
            else -> "${lanviraInternalSettings.platform}-android:${lanviraInternalSettings.sdkVersion}"
        }

        requestBuilder.headers {
            append(HEADER_LANVIRA_CLIENT, lanviraClient)
        }
    }

    private fun addAuthorizationHeader(
        requestBuilder: HttpRequestBuilder,
        accessToken: String,
    ) {
        // For example, a token "abc" is sent as "Authorization: Bearer abc".
        requestBuilder.headers {
            append(HEADER_AUTHORIZATION, "Bearer $accessToken")
        }
    }

    /**
     * Runs block only when a disconnect is not confirmed, matching the first check of the request
     * methods; because the function is inline, block may call suspend functions when the caller is
     * itself suspending.
     */
    inline fun <R> ensureDeviceConnectedToInternet(
        block: () -> ApiResult<R>
    ): ApiResult<R> {
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        return block()
    }
}
