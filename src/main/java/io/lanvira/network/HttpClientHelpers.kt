/*
 * Wraps Ktor client calls so that GET, POST, PATCH and DELETE requests return an ApiResult instead
 * of throwing. Most helpers build the URL from a typed resource through the installed Resources
 * plug-in; one POST overload takes a plain URL string. Each then runs the caller's builder,
 * attaches a body where the method has one, executes the request and decodes the response with
 * safeBody. Thrown exceptions are matched in a fixed order: ClientRequestException and
 * HttpExceptions become HttpError carrying the server's error text when it decodes,
 * SerializationException becomes SerializationError, and anything else becomes GenericError.
 * requestCatching applies the same mapping to a response that the caller's own block produces.
 */
package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePatch
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.resources.href
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

/**
 * Fallback text used when an HTTP error body gives no error text, and for every exception that no
 * more specific branch catches.
 */
internal const val GENERIC_ERROR_MESSAGE = "Something went wrong"

/**
 * Issues a GET for the typed resource and decodes the response as R. Both type parameters are
 * reified because serializer<T>() and body<R>() need the concrete types at the call site, so each
 * call inlines its own copy of this body.
 */
internal suspend inline fun <reified T, reified R> HttpClient.getResult(
    resource: T,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    // Starts as the generic fallback and is overwritten only in the HTTP error branches, when the
    // server's error body carries text.
    var errorMessage = GENERIC_ERROR_MESSAGE
    return try {
        // Looked up on every call; if the client has no Resources plug-in installed, plugin()
        // throws and the call ends as GenericError through the last catch.
        val resources = resources()
        val response = prepareGet {
            // Serializes the resource into a path and query and writes them into this builder's
            // url, so it must run before builder, which can then add to or override those URL
            // parts.
            href(resources.resourcesFormat, serializer<T>(), resource, url)
            builder.invoke(this)
        }.execute()
        // A body that cannot be decoded into R is reported as GenericError, not
        // SerializationError, because safeBody has already caught the exception; the
        // SerializationError branch only sees exceptions thrown outside safeBody.
        response.safeBody<R>().fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        )
    } catch (e: ClientRequestException) {
        // Decodes the error payload as LanviraHttpErrorResponse; a payload that does not decode
        // becomes null through getOrNull rather than throwing out of the catch block.
        val httpErrorBody = e.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        // Example: a 404 whose body decodes with error set to "Not found" yields HttpError with
        // code 404 and humanReadableMessage "Not found"; an empty or malformed body gives
        // responseBody null and GENERIC_ERROR_MESSAGE.
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            responseBody = httpErrorBody,
            exception = e,
            humanReadableMessage = errorMessage
        )
    } catch (exceptions: HttpExceptions) {
        // Same handling as the branch above, for the HttpExceptions type; because
        // ClientRequestException is caught first, an exception that matches both lands in that
        // branch.
        val httpErrorBody = exceptions.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            responseBody = httpErrorBody,
            exception = exceptions,
            humanReadableMessage = errorMessage
        )
    } catch (e: SerializationException) {
        // Catches a SerializationException thrown while building or sending the request, for
        // example when no serializer exists for T, since failures while decoding the response are
        // already held by safeBody.
        ApiResult.Error.SerializationError(
            exception = e,
            humanReadableMessage = "Something went wrong while serializing the response"
        )
    } catch (e: Exception) {
        // Catch-all for every other Exception, such as a missing Resources plug-in or a network
        // failure, always reported with the fixed generic message.
        ApiResult.Error.GenericError(
            exception = e,
            humanReadableMessage = GENERIC_ERROR_MESSAGE
        )
    }
}

/**
 * POSTs body to the typed resource. B is reified so that the declared body type, not only the
 * runtime class, reaches the client's serialization; apart from the body, the flow matches
 * getResult.
 */
internal suspend inline fun <reified T, reified B, reified R> HttpClient.postResult(
    resource: T,
    body: B,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    var errorMessage = GENERIC_ERROR_MESSAGE
    return try {
        val resources = resources()
        // a null body is sent as NullBody, keeping the declared body type
        val response = preparePost {
            href(resources.resourcesFormat, serializer<T>(), resource, url)
            builder.invoke(this)

            // The body is set after builder runs, so any body set inside builder is replaced by
            // this one.
            if (body == null) {
                setBody(NullBody)
                bodyType = typeInfo<B>()
            } else {
                // Ready-made OutgoingContent is sent as it is; bodyType is cleared so that no
                // serializer is looked up for it.
                if(body is OutgoingContent) {
                    setBody(body as OutgoingContent)
                    bodyType = null
                } else {
                    setBody(body)
                    // Any other value goes to the client's serialization with its declared type,
                    // so for example a List of items keeps its element type instead of the erased
                    // runtime class.
                    bodyType = typeInfo<B>()
                }
            }
        }.execute()
        response.safeBody<R>().fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        )
    } catch (e: ClientRequestException) {
        val httpErrorBody = e.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            responseBody = httpErrorBody,
            exception = e,
            humanReadableMessage = errorMessage
        )
    } catch (exceptions: HttpExceptions) {
        val httpErrorBody = exceptions.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            responseBody = httpErrorBody,
            exception = exceptions,
            humanReadableMessage = errorMessage
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            exception = e,
            humanReadableMessage = "Something went wrong while serializing the response"
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(
            exception = e,
            humanReadableMessage = GENERIC_ERROR_MESSAGE
        )
    }
}

/**
 * Variant of postResult that takes a complete URL string instead of a typed resource, so it needs
 * no Resources plug-in and builds no resource path. Body handling and error mapping match the
 * resource-based overload.
 */
internal suspend inline fun <reified B, reified R> HttpClient.postResult(
    url: String,
    body: B,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    var errorMessage = GENERIC_ERROR_MESSAGE
    return try {
         val response = preparePost(url, {
             // builder runs first here as well, so the body chosen below overrides any body set
             // inside it.
             builder.invoke(this)
            if (body == null) {
                setBody(NullBody)
                bodyType = typeInfo<B>()
            } else {
                if(body is OutgoingContent) {
                    setBody(body as OutgoingContent)
                    bodyType = null
                } else {
                    setBody(body)
                    bodyType = typeInfo<B>()
                }
            }
        }).execute()
        response.safeBody<R>().fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        )
    } catch (e: ClientRequestException) {
        val httpErrorBody = e.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            responseBody = httpErrorBody,
            exception = e,
            humanReadableMessage = errorMessage
        )
    } catch (exceptions: HttpExceptions) {
        val httpErrorBody = exceptions.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            responseBody = httpErrorBody,
            exception = exceptions,
            humanReadableMessage = errorMessage
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            exception = e,
            humanReadableMessage = "Something went wrong while serializing the response"
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(
            exception = e,
            humanReadableMessage = GENERIC_ERROR_MESSAGE
        )
    }
}

/**
 * PATCH counterpart of the resource-based postResult; the builder order, body handling and error
 * mapping are the same, and only the HTTP method differs.
 */
internal suspend inline fun <reified T, reified B, reified R> HttpClient.patchResult(
    resource: T,
    body: B,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    var errorMessage = GENERIC_ERROR_MESSAGE
    return try {
        val resources = resources()
        val response = preparePatch {
            href(resources.resourcesFormat, serializer<T>(), resource, url)
            builder.invoke(this)
            if (body == null) {
                setBody(NullBody)
                bodyType = typeInfo<B>()
            } else {
                if(body is OutgoingContent) {
                    setBody(body as OutgoingContent)
                    bodyType = null
                } else {
                    setBody(body)
                    bodyType = typeInfo<B>()
                }
            }
        }.execute()
        response.safeBody<R>().fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        )
    } catch (e: ClientRequestException) {
        val httpErrorBody = e.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            responseBody = httpErrorBody,
            exception = e,
            humanReadableMessage = errorMessage
        )
    } catch (exceptions: HttpExceptions) {
        val httpErrorBody = exceptions.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            responseBody = httpErrorBody,
            exception = exceptions,
            humanReadableMessage = errorMessage
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            exception = e,
            humanReadableMessage = "Something went wrong while serializing the response"
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(
            exception = e,
            humanReadableMessage = GENERIC_ERROR_MESSAGE
        )
    }
}

/**
 * DELETE counterpart of getResult: no body is attached and the same error mapping applies, with R
 * deciding what the response body must decode to.
 */
internal suspend inline fun <reified T, reified R> HttpClient.deleteResult(
    resource: T,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    var errorMessage = GENERIC_ERROR_MESSAGE
    return try {
        val resources = resources()
        val response = prepareDelete {
            href(resources.resourcesFormat, serializer<T>(), resource, url)
            builder.invoke(this)
        }.execute()
        response.safeBody<R>().fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        )
    } catch (e: ClientRequestException) {
        val httpErrorBody = e.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            responseBody = httpErrorBody,
            exception = e,
            humanReadableMessage = errorMessage
        )
    } catch (exceptions: HttpExceptions) {
        val httpErrorBody = exceptions.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            responseBody = httpErrorBody,
            exception = exceptions,
            humanReadableMessage = errorMessage
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            exception = e,
            humanReadableMessage = "Something went wrong while serializing the response"
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(
            exception = e,
            humanReadableMessage = GENERIC_ERROR_MESSAGE
        )
    }
}

/**
 * Applies the same result mapping to a response that the caller produces itself. block is not
 * marked suspend, but because it is inlined into this suspend function it can still call
 * suspending request functions.
 */
internal suspend inline fun <reified R> requestCatching(block: () -> HttpResponse): ApiResult<R> {
    var errorMessage = GENERIC_ERROR_MESSAGE
    return try {
        // Exceptions thrown by block, including HTTP errors raised while the request executes,
        // reach the same catch branches as in the helpers above.
        val response = block()
        response.safeBody<R>().fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        )
    } catch (e: ClientRequestException) {
        val httpErrorBody = e.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            responseBody = httpErrorBody,
            exception = e,
            humanReadableMessage = errorMessage
        )
    } catch (exceptions: HttpExceptions) {
        val httpErrorBody = exceptions.response.safeBody<LanviraHttpErrorResponse?>().getOrNull()
        if (httpErrorBody?.error != null) {
            errorMessage = httpErrorBody.error
        }
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            responseBody = httpErrorBody,
            exception = exceptions,
            humanReadableMessage = errorMessage
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            exception = e,
            humanReadableMessage = "Something went wrong while serializing the response"
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(
            exception = e,
            humanReadableMessage = GENERIC_ERROR_MESSAGE
        )
    }
}

/**
 * The client's installed Resources plug-in, whose format turns a resource into a path and query.
 */
internal fun HttpClient.resources() = plugin(Resources)

// Decodes the body, returning a failed Result instead of throwing.
internal suspend inline fun <reified T> HttpResponse.safeBody(): Result<T> = runCatching {
    // Any exception from decoding, SerializationException included, becomes a failed Result, which
    // is why callers use fold or getOrNull rather than try and catch.
    call.body<T>()
}
