package io.lanvira.wallet.nativesigner

import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.webview.UserSigner
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject

/**
 * Native implementation of [UserSigner] that signs messages directly on the device.
 *
 * This class retrieves the user's EC private key from [UserSignerRepository]
 * and uses it to sign messages with ECDSA (SHA256withECDSA).
 *
 * The signature is returned as a Base64-encoded ECDSA signature string.
 *
 * @property userSignerRepository Repository for fetching the user's signer encryption key.
 * @property lanviraLogger Logger for signing operations.
 */
@Inject
internal class NativeUserSigner(
    private val userSignerRepository: UserSignerRepository,
    private val lanviraAuth: LanviraAuth,
    private val mfaManager: MfaManager,
    private val lanviraLogger: LanviraLogger,
) : UserSigner {
    /**
     * Signs the given message using the user's signer encryption key.
     *
     * The signing process:
     * 1. Fetches the user signer encryption key from [UserSignerRepository]
     * 2. Decodes the Base64 PKCS8-encoded private key
     * 3. Creates an ECDSA private key from the PKCS8 encoding
     * 4. Signs the message using SHA256withECDSA
     * 5. Returns the signature as a Base64-encoded string
     *
     * @param message The raw bytes to sign.
     * @return A [Result] containing the Base64-encoded ECDSA signature, or an exception
     *         if signing failed (e.g., key retrieval error, invalid key format, or signing error).
     */
    override suspend fun signature(message: ByteArray): Result<String> {
        // Signing runs only within an authenticated session; its access token and the MFA token
        // both go to the repository.
        return lanviraAuth.ensureAuthenticated { authSession ->
            mfaManager.withMfaHandling { mfaToken ->
                val key =
                    userSignerRepository
                        .getUserSigner(
                            authSession.accessToken,
                            mfaToken,
                        ).getOrElse {
                            lanviraLogger.error("NativeUserSigner: Failed to get signer key - ${it.message}")
                            // Returns the fetch failure from the MFA block, so no signing is
                            // attempted.
                            return@withMfaHandling Result.failure(it)
                        }

                // Decode, key-format and signing errors are caught here and come back as a failed
                // Result instead of being thrown.
                try {
                    val privateKeyBytes = Base64.decode(key.privateKeyBase64)

                    val keySpec = PKCS8EncodedKeySpec(privateKeyBytes)
                    // The key must be a PKCS8-encoded EC key; any other encoding makes
                    // generatePrivate throw, which lands in the catch below.
                    val keyFactory = KeyFactory.getInstance("EC")
                    val privateKey = keyFactory.generatePrivate(keySpec)

                    // The algorithm hashes the message with SHA-256 itself, so callers pass raw
                    // bytes; sign() yields a DER-encoded signature.
                    val signatureInstance = Signature.getInstance("SHA256withECDSA")
                    signatureInstance.initSign(privateKey)
                    signatureInstance.update(message)

                    val signatureBytes = signatureInstance.sign()
                    val signatureBase64 = Base64.encode(signatureBytes)

                    lanviraLogger.internal("NativeUserSigner: Successfully signed payload")

                    return@withMfaHandling Result.success(signatureBase64)
                } catch (e: Exception) {
                    lanviraLogger.error("NativeUserSigner: Signing failed - ${e.message}")
                    Result.failure(e)
                }
            }
        }
    }
}
