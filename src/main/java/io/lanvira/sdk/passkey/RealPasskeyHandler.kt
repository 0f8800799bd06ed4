/*
 * Connects passkey registration and sign-in to the Android Credential Manager. Each method wraps a
 * WebAuthn JSON options string in a request, makes the call on the main dispatcher and returns the
 * response JSON. Every failure except coroutine cancellation becomes an AuthenticationException
 * through one shared mapping.
 */
package io.lanvira.sdk.passkey

import android.content.Context
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.passkey.PasskeyHandler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android passkey handler implementation using the Credential Manager API.
 * 
 * Uses createCredential/getCredential methods from the Credential Manager.
 */
internal class RealPasskeyHandler(private val context: Context) : PasskeyHandler {

    /**
     * The manager is created on first use and then shared by both methods.
     */
    private val credentialManager by lazy { CredentialManager.create(context) }

    override suspend fun createCredential(registrationOptions: String): Result<String> {
        return try {
            val config = CreatePublicKeyCredentialRequest(registrationOptions)

            // Calling credentialManager.createCredential...
            val result = withContext(Dispatchers.Main) {
                // The call runs on the main dispatcher, so callers may suspend from any
                // dispatcher.
                credentialManager.createCredential(
                    context = context,
                    request = config
                )
            }
            // Credential creation completed

            // Cast the credential response type
            val createResponse = result as CreatePublicKeyCredentialResponse
            // If the response is some other type, the cast above throws ClassCastException. The
            // Throwable branch catches it, and the else case maps it to its message.
            val registrationResponse = createResponse.registrationResponseJson
            Result.success(registrationResponse)

        } catch (e: CancellationException) {
            // Caught before Throwable so that cancellation keeps propagating; otherwise a
            // cancelled caller would get Result.failure and keep running.
            throw e
        } catch (e: Throwable) {
            // Log the error for debugging
            e.printStackTrace()
            val authException = toAuthenticationException(e)
            Result.failure(authException)
        }
    }

    override suspend fun getCredential(authenticationOptions: String): Result<String> {
        return try {
            // The request holds only a public key option, so the credential read below is cast to
            // PublicKeyCredential.
            val publicKeyOption = GetPublicKeyCredentialOption(authenticationOptions)
            val getCredRequest = GetCredentialRequest(
                listOf(publicKeyOption)
            )

            val result = withContext(Dispatchers.Main) {
                credentialManager.getCredential(context, getCredRequest)
            }

            val publicKeyCredential = result.credential as PublicKeyCredential
            val authenticationResponse = publicKeyCredential.authenticationResponseJson
            Result.success(authenticationResponse)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(toAuthenticationException(e))
        }
    }

    private fun toAuthenticationException(e: Throwable): AuthenticationException {
        // Order matters because NoCredentialException is a GetCredentialException and must come
        // before the generic get branch. Interrupted operations are reported as user cancellation.
        // Another GetCredentialException with a null message yields "Failed to get passkey:
        // Unknown retrieval error".
        val errorMessage = when (e) {
            is CreateCredentialCancellationException,
            is GetCredentialCancellationException,
            is CreateCredentialInterruptedException,
            is GetCredentialInterruptedException -> "User cancelled passkey operation"
            is NoCredentialException -> "No passkey credentials found for this relying party"
            is CreateCredentialException -> "Passkey creation failed: ${e.message ?: "Unknown creation error"}"
            is GetCredentialException -> "Failed to get passkey: ${e.message ?: "Unknown retrieval error"}"
            else -> e.message ?: "Unknown passkey error"
        }
        return AuthenticationException(errorMessage)
    }
}
