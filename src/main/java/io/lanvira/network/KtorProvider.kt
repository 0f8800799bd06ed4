/*
 * Holds the HttpClient that every KtorWrapper request method sends through.
 */
package io.lanvira.network

import io.ktor.client.HttpClient

data class KtorProvider(val httpClient: HttpClient)
