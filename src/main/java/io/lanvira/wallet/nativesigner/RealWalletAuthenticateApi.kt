/*
 * Sends the wallet authenticate request as a POST and turns every outcome into an ApiResult
 * instead of letting exceptions escape. It first checks the network state, then builds headers:
 * the Origin from the environment, the MFA token when one is given, and whatever KtorWrapper adds
 * for the authorization. A received body is decoded into WalletAuthenticateResponse. Exceptions
 * are mapped to HttpError, SerializationError or GenericError by type.
 */
package io.lanvira.wallet.nativesigner

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.request
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.lanvira.auth.internal.HEADER_LANVIRA_MFA_TOKEN
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletAuthenticateApi(
    private val ktorWrapper: KtorWrapper,
    private val environment: LanviraEnvironment,
) : WalletAuthenticateApi {
    /**
     * Returns NoNetworkError without sending anything when the network is confirmed disconnected.
     * Any exception thrown inside the try comes back as an ApiResult error value.
     */
    override suspend fun authenticate(
        authToken: String,
        recipientPublicKeyBase64: String,
        mfaToken: String?,
    ): ApiResult<WalletAuthenticateResponse> {
        // The same authToken goes into the request body and the Authorization passed to
        // addAdditionalHeaders.
        val request = WalletAuthenticateRequest(authToken, ENCRYPTION_TYPE, recipientPublicKeyBase64)
        val authorization = AuthType.Authorization(authToken)

        // Only a confirmed disconnection stops the call; an unknown network state still attempts
        // the request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient

        return try {
            val response =
                client.request(WalletAuthenticateResource) {
                    headers {
                        append(HEADER_ORIGIN, environment.originUrl())
                        // A null MFA token omits the header entirely, while a non-null one is sent
                        // exactly as given.
                        if (mfaToken != null) {
                            append(HEADER_LANVIRA_MFA_TOKEN, mfaToken)
                        }
                    }
                    ktorWrapper.addAdditionalHeaders(this, authorization)
                    setBody(request)
                    method = HttpMethod.Post
                }

            // A body that fails to decode becomes GenericError here, because runCatching catches
            // it before the SerializationException branch below can.
            runCatching { response.body<WalletAuthenticateResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (e: ClientRequestException) {
            // Error body is decoded best-effort; a failure here just leaves it null.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The HTTP status code is kept, and the server's error text is used as the message
            // when present, falling back to a fixed message.
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // Same mapping as ClientRequestException, for the wrapper's own HTTP exception type.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            // Only serialization failures raised outside the response decode above reach this
            // branch.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    private companion object {
        // Encryption scheme sent with every authenticate request.
        const val ENCRYPTION_TYPE = "HPKE"

        // Shared `origin` header.
        const val HEADER_ORIGIN = "Origin"
    }
}
