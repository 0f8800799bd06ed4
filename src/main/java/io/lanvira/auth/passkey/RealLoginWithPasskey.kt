/*
 * Runs passkey signup, login, link and unlink by fetching WebAuthn options from the auth
 * repository, encoding them to JSON for the platform passkey handler, decoding the credential JSON
 * it returns, and handing the result to the internal auth manager. Signup and link share
 * createCredential, which can override the user's display name before the platform call. Link and
 * unlink run inside ensureAuthenticated so the session's access token is at hand; unlink also goes
 * through MFA handling and deletes the stored MFA token on success. A failure at any step comes
 * back as a failed Result, and platform and parse errors are logged first.
 */
package io.lanvira.auth.passkey

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.MfaRequiredOrInvalidException
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Built by the injector; the MfaManager is held lazily and is only resolved when unlink reaches
 * withMfaHandling.
 */
@Inject
internal class RealLoginWithPasskey(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val passkeyHandler: PasskeyHandler,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
    private val mfaTokenRepository: MfaTokenRepository,
) : LoginWithPasskey {
    /**
     * Null option fields are left out of the JSON given to the passkey handler, and credential
     * JSON with extra fields still decodes.
     */
    private val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /**
     * Three steps stop at the first failure: fetch signup options for the relying party, create a
     * credential on the device, then log in with it as a PasskeyRegistration.
     */
    override suspend fun signup(relyingParty: String, displayName: String?): Result<LanviraUser> {
        lanviraLogger.info("Passkey: Starting signup")
        val options = authRepository.generatePasskeySignupOptions(relyingParty).toResult()
            .getOrElse { return Result.failure(it) }
        val credential = createCredential(options, displayName).getOrElse { return Result.failure(it) }
        return internalAuthManager.login(LoginType.PasskeyRegistration(credential, relyingParty))
    }

    /**
     * The options are kept after encoding because their challenge travels with the decoded
     * assertion into PasskeyAuthentication; registration passes no separate challenge.
     */
    override suspend fun login(relyingParty: String): Result<LanviraUser> {
        lanviraLogger.info("Passkey: Starting login")
        val options = authRepository.generatePasskeyAuthenticationOptions(relyingParty).toResult()
            .getOrElse { return Result.failure(it) }
        val credentialJson = passkeyHandler
            .getCredential(json.encodeToString(AuthenticationOptions.serializer(), options))
            .getOrElse {
                lanviraLogger.error("Passkey: Failed to retrieve passkey - ${it.message}")
                return Result.failure(it)
            }
        // runCatching turns malformed or incomplete credential JSON, such as one missing rawId,
        // into a failed Result instead of a thrown exception.
        val credential = runCatching {
            json.decodeFromString(PasskeyAuthenticationResponse.serializer(), credentialJson)
        }.getOrElse {
            lanviraLogger.error("Passkey: Failed to parse passkey response - ${it.message}")
            return Result.failure(it)
        }
        return internalAuthManager.login(
            LoginType.PasskeyAuthentication(credential, options.challenge, relyingParty),
        )
    }

    /**
     * The session's access token authorises the link-options request; the labelled returns leave
     * only the lambda, so ensureAuthenticated receives the failure as the lambda's result.
     */
    override suspend fun link(relyingParty: String, displayName: String?): Result<LanviraUser> {
        lanviraLogger.info("Passkey: Starting link")
        return internalAuthManager.ensureAuthenticated { session ->
            val options = authRepository.generatePasskeyLinkOptions(relyingParty, session.accessToken).toResult()
                .getOrElse { return@ensureAuthenticated Result.failure(it) }
            val credential = createCredential(options, displayName)
                .getOrElse { return@ensureAuthenticated Result.failure(it) }
            internalAuthManager.linkAccount(LinkType.Passkey(credential, relyingParty))
        }
    }

    /**
     * Removing a passkey needs an MFA token; without one the MFA manager asks for verification and
     * retries. The passkey is removed as an MFA method too.
     */
    override suspend fun unlink(credentialId: String): Result<LanviraUser> {
        lanviraLogger.info("Passkey: Starting unlink")
        // A null current token short-circuits to MfaRequiredOrInvalidException before any network
        // call, letting withMfaHandling decide what happens next.
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { currentMfaToken ->
                val mfaToken = currentMfaToken
                    ?: return@withMfaHandling Result.failure(MfaRequiredOrInvalidException)
                // After a successful removal, a refreshUser failure becomes the returned result
                // even though the passkey is already unlinked on the server.
                authRepository.unlinkPasskey(
                    credentialId = credentialId,
                    removeAsMfa = true,
                    authToken = session.accessToken,
                    mfaToken = mfaToken,
                ).toResult().fold(
                    onSuccess = {
                        // The token was spent on removing an MFA method, as after an unenrollment.
                        mfaTokenRepository.deleteMfaToken()
                        // The session's user is re-read so the removed passkey leaves linkedAccounts.
                        internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("Passkey: Unlink failed - ${error.message}")
                        Result.failure(error)
                    },
                )
            }
        }
    }

    /**
     * Asks the platform for a new credential from the options, shown under [displayName] when one
     * is given.
     */
    private suspend fun createCredential(
        options: RegistrationOptions,
        displayName: String?,
    ): Result<PasskeyRegistrationResponse> {
        // Only user.displayName changes: for example "Work phone" replaces the server's display
        // name while challenge, rp and the other fields stay, and a null displayName sends the
        // options unchanged.
        val requestOptions = displayName?.let { options.copy(user = options.user.copy(displayName = it)) } ?: options
        val credentialJson = passkeyHandler
            .createCredential(json.encodeToString(RegistrationOptions.serializer(), requestOptions))
            .getOrElse {
                lanviraLogger.error("Passkey: Failed to create passkey - ${it.message}")
                return Result.failure(it)
            }
        // Unlike login, the parse failure is logged through onFailure and the Result is returned
        // as is.
        return runCatching {
            json.decodeFromString(PasskeyRegistrationResponse.serializer(), credentialJson)
        }.onFailure {
            lanviraLogger.error("Passkey: Failed to parse passkey response - ${it.message}")
        }
    }
}
