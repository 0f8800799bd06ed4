/*
 * Signs a message inside an authenticated session: the session's access token and the message go
 * to the web view handler, and its iframe reply becomes a Result holding either a Base64 signature
 * or an exception.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.LanviraAuth
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealUserSigner(
    private val webViewHandler: WebViewHandler,
    private val lanviraAuth: LanviraAuth,
) : UserSigner {
    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun signature(message: ByteArray): Result<String> =
        lanviraAuth.ensureAuthenticated { session ->
            val accessToken = session.accessToken
            val response = webViewHandler.signWithUserSigner(accessToken, message)
            when (response) {
                is IFrameResponse.Success -> {
                    val signature = response.value.data.signature
                    // The raw signature bytes are Base64-encoded, so callers get text.
                    Result.success(Base64.encode(signature))
                }

                is IFrameResponse.Error -> {
                    // An error reply is returned as a failed Result here rather than thrown.
                    Result.failure(Exception("Failed to sign message: ${response.message}"))
                }
            }
        }
}
