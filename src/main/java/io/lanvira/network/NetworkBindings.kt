/*
 * Builds the Ktor HttpClient behind the injected KtorProvider. provideKtorProvider, scoped by
 * KmpAppScope, makes the debug-logging plugin from the logger and passes it, with the environment
 * and three identifier strings, into createKtorHttpClient. It then wraps the finished client. That
 * client sends every request to the environment's base URL with JSON and identifier headers,
 * decodes JSON bodies, and throws on failed statuses.
 */
package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.accept
import io.ktor.client.request.headers
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Provides

private const val HEADER_LANVIRA_APP_ID = "lanvira-app-id"
private const val HEADER_LANVIRA_CLIENT_ID = "lanvira-client-id"
private const val HEADER_NATIVE_APP_IDENTIFIER = "x-native-app-identifier"

interface NetworkBindings {

    private fun createKtorHttpClient(
        lanviraEnvironment: LanviraEnvironment,
        customLoggerPlugin: ClientPlugin<Unit>,
        lanviraAppId: String,
        lanviraAppClientId: String,
        appBundleIdentifier: String,
    ): HttpClient {
        return HttpClient {
            // Statuses of 300 and up throw Ktor response exceptions instead of being returned as a
            // response.
            expectSuccess = true
            install(HttpTimeout) {
                // Sixty seconds, used both as the limit between socket packets and for the whole
                // request.
                val timeout = 60000L
                socketTimeoutMillis = timeout
                requestTimeoutMillis = timeout
            }
            install(Resources)
            install(customLoggerPlugin)
            defaultRequest {
                // Relative request paths resolve against this URL, and since both built-in URLs
                // end in a slash, a path such as users becomes api/v1/users under the host.
                url(lanviraEnvironment.baseUrl())

                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)

                // The three identifier strings go out as headers on every request, named by the
                // constants above.
                headers {
                    append(HEADER_LANVIRA_APP_ID, lanviraAppId)
                    append(HEADER_LANVIRA_CLIENT_ID, lanviraAppClientId)
                    append(HEADER_NATIVE_APP_IDENTIFIER, appBundleIdentifier)
                }
            }

            install(ContentNegotiation) {
                json(
                    Json {
                        // Ignoring unknown keys lets responses with extra fields still decode, and
                        // with explicit nulls off, null properties are left out of encoded bodies.
                        this.prettyPrint = true
                        isLenient = true
                        ignoreUnknownKeys = true
                        explicitNulls = false
                    },
                )
            }
        }
    }

    fun createLoggerPlugin(
        logger: LanviraLogger,
    ): ClientPlugin<Unit> {
        return createClientPlugin("CustomLoggerPlugin") {
            // Logs each request's method, URL, headers and body at debug level as it is sent.
            onRequest { request, _ ->
                logger.debug(message = """
          ============= API REQUEST ==============
          ${request.method.value} => ${request.url}
          HEADERS => ${request.headers.build()}
          BODY => ${request.body}
          =============END API REQUEST============
        """.trimIndent())
            }
            // Logs each response's method, URL and status at debug level.
            onResponse { response ->
                logger.debug(message = """
          ============= API RESPONSE ==============
          [${response.request.method.value}] ${response.request.url}
          STATUS => ${response.status}
          BODY => $response
          ============= END API RESPONSE===========
        """.trimIndent())
            }
        }
    }

    @KmpAppScope
    @Provides
    fun provideKtorProvider(
        lanviraEnvironment: LanviraEnvironment,
        logger: LanviraLogger,
        lanviraAppId: String,
        lanviraAppClientId: String,
        appBundleIdentifier: String,
    ): KtorProvider {
        return KtorProvider(
            httpClient = createKtorHttpClient(
                lanviraEnvironment = lanviraEnvironment,
                customLoggerPlugin = createLoggerPlugin(
                    logger = logger,
                ),
                lanviraAppId = lanviraAppId,
                lanviraAppClientId = lanviraAppClientId,
                appBundleIdentifier = appBundleIdentifier,
            ),
        )
    }
}
