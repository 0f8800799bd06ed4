/*
 * Runs passkey-based MFA verification for the signed-in session. It fetches authentication options
 * from the server for the given relying party and hands them as JSON to the platform passkey
 * handler. It then parses the credential that comes back and sends it to the server for
 * verification. All of this runs inside ensureAuthenticated, so every server call uses the session
 * access token. Any failing step ends the block early with that step's exception; a verified
 * response stores the returned MFA token, while a rejected one deletes the stored token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaPasskeysVerification(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val passkeyHandler: PasskeyHandler,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysVerification {
    /**
     * explicitNulls = false leaves null fields out when the options are encoded and lets missing
     * nullable fields decode as null; ignoreUnknownKeys lets the credential JSON carry fields that
     * PasskeyAuthenticationResponse does not declare.
     */
    private val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    override suspend fun submit(relyingParty: String): Result<Unit> {
        lanviraLogger.info("Passkey MFA Verification: Starting verification")
        return internalAuthManager.ensureAuthenticated { session ->

            // Step 1: Get authentication options
            lanviraLogger.debug("Passkey MFA Verification: Getting authentication options")
            val optionsResult = passkeyMfaRepository.initialize(
                rpId = relyingParty,
                lanviraAccessToken = session.accessToken
            ).toResult()

            // onFailure takes an inline lambda, so return@ensureAuthenticated leaves the whole
            // block; getOrThrow below therefore runs only on success and cannot throw.
            optionsResult.onFailure {
                lanviraLogger.error("Passkey MFA Verification: Failed to get authentication options - ${it.message}")
                return@ensureAuthenticated Result.failure(it)
            }
            val options = optionsResult.getOrThrow()

            // Step 2: Prompt the user for their credential
            lanviraLogger.debug("Passkey MFA Verification: Prompting for passkey credential")
            val optionsJson =
                json.encodeToString(AuthenticationOptions.serializer(), options)

            val credentialResult = passkeyHandler.getCredential(optionsJson)
            credentialResult.onFailure {
                lanviraLogger.error("Passkey MFA Verification: Failed to retrieve passkey - ${it.message}")
                return@ensureAuthenticated Result.failure(it)
            }
            val credentialJson = credentialResult.getOrThrow()
            // Deserialize the credential into a Passkey Authentication Response
            val response = runCatching {
                json.decodeFromString(PasskeyAuthenticationResponse.serializer(), credentialJson)
            }.getOrElse {
                lanviraLogger.error("Passkey MFA Verification: Failed to parse passkey response - ${it.message}")
                return@ensureAuthenticated Result.failure(it)
            }

            // Step 3: Verify Response with Server
            lanviraLogger.debug("Passkey MFA Verification: Verifying credential with server")
            val verifyResult = passkeyMfaRepository.verify(
                response = response,
                rpId = relyingParty,
                lanviraAccessToken = session.accessToken
            ).toResult()
            // Saving the returned token is the only effect of success besides logging.
            verifyResult.onSuccess { mfaResponse ->
                lanviraLogger.info("Passkey MFA Verification: Verification successful")
                lanviraLogger.internal("Passkey MFA Verification: Saving MFA token")
                mfaTokenRepository.saveMfaToken(mfaResponse.token)
                return@ensureAuthenticated Result.success(Unit)
            }
            // Reaching this line means verifyResult failed, so exceptionOrNull is non-null and the
            // !! below cannot throw.
            lanviraLogger.error("Passkey MFA Verification: Failed - ${verifyResult.exceptionOrNull()?.message}")
            // Clear any stored MFA token after a failed verification
            mfaTokenRepository.deleteMfaToken()
            return@ensureAuthenticated Result.failure(verifyResult.exceptionOrNull()!!)
        }
    }
}
