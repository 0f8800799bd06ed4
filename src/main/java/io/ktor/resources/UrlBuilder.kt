/*
 * Builds URL paths and query strings from serializable resource objects. Both inline helpers
 * resolve a serializer for the reified type and delegate to the non-inline href; the string
 * variant fills a fresh URLBuilder and returns its full path. The core function encodes the
 * resource's values into parameters and its type into a path pattern. It replaces each braced
 * placeholder with matching values and appends every parameter not used by the path as a query
 * parameter.
 */
@file:JvmName("LanviraUrlBuilderKt")

package io.ktor.resources

import io.ktor.http.URLBuilder
import io.ktor.http.fullPath
import io.ktor.resources.serialization.ResourcesFormat
import io.ktor.util.filter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Adds href segments and parameters to the [urlBuilder] from the provided [resource].
 */

public inline fun <reified T> ResourcesFormat.href(resource: T, urlBuilder: URLBuilder): Unit =
    href(this, serializer<T>(), resource, urlBuilder)

/**
 * Encodes the given resource instance to a string format.
 */
public inline fun <reified T> ResourcesFormat.href(resource: T): String =
    URLBuilder().apply { href(this@href, serializer<T>(), resource, this) }.build().fullPath

/**
 * Adds href segments and parameters to the [urlBuilder] from the provided [resource].
 */
public fun <T> href(
    resourcesFormat: ResourcesFormat,
    serializer: KSerializer<T>,
    resource: T,
    urlBuilder: URLBuilder
) {
    val parameters = resourcesFormat.encodeToParameters(serializer, resource)
    val pathPattern = resourcesFormat.encodeToPathPattern(serializer)

    val pathParameters = mutableSetOf<String>()
    // Example: pattern "users/{id}/{tags...}" with id=7 and tags=[a,b] gives segments [users, 7,
    // a, b]; literal segments pass through as they are.
    val pathSegments = pathPattern.split("/").flatMap { segment ->
        if (segment.startsWith('{') && segment.endsWith('}')) {
            // Strips only the braces, so "{id?}" gives "id?" and the suffix then selects the case
            // below.
            val name = segment.substring(1, segment.lastIndex)
            val values = when {
                // Optional parameter
                name.endsWith("?") -> parameters.getAll(name.dropLast(1))?.also {
                    // An optional placeholder may produce no segment, but never more than one.
                    if (it.size > 1) {
                        throw ResourceSerializationException("Expect zero or one parameter with name: ${name.dropLast(1)}, but found ${it.size}")
                    }
                    // Recorded so the value is not repeated in the query string.
                    pathParameters.add(name.dropLast(1))
                } ?: emptyList()
                // vararg
                name.endsWith("...") -> {
                    // A vararg placeholder emits each value as its own segment, or none when
                    // absent.
                    pathParameters.add(name.dropLast(3))
                    parameters.getAll(name.dropLast(3)) ?: emptyList()
                }

                else -> {
                    val all = parameters.getAll(name)
                    // A required placeholder needs exactly one value; a missing or repeated value
                    // fails encoding.
                    if (all == null || all.size != 1) {
                        throw ResourceSerializationException("Expect exactly one parameter with name: $name, but found ${all?.size ?: 0}")
                    }
                    pathParameters.add(name)
                    all
                }
            }
            values
        } else {
            listOf(segment)
        }
    }
    // Assignment replaces any path segments already on the builder.
    urlBuilder.pathSegments = pathSegments
    // Example: with id consumed by the path and page=2 left over, only page=2 is appended.
    urlBuilder.parameters.appendAll(parameters.filter { key, _ -> !pathParameters.contains(key) })
}
