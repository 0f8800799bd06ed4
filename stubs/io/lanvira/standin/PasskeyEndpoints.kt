// Stand-in for the hosted sign-in service's passkey endpoints (production: https://auth.lanvira.io/api/v1/):
// passkeys/register/init|register (sign-up), passkeys/authenticate/init|authenticate (login),
// passkeys/link/init|link, passkeys/unlink, and passkey MFA (mfa/passkeys/init|verify|enrollment).
// Each init issues a WebAuthn challenge for one relying party; the answer must carry that challenge in
// its clientDataJSON (used once), authenticator data for that relying party, and - for assertions - an
// ES256 signature that verifies with the public key registered for the credential. Passkeys are linked
// accounts of type "passkey"; passkey MFA uses the shared MFA state (state.mfa, MfaEndpoints.kt).
package io.lanvira.standin

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PasskeyEndpoints(private val state: SignInState) {
    /** A challenge handed out and not answered yet: what for, for which relying party and user. */
    private class Challenge(val purpose: String, val rpId: String, val userId: String?)

    private val challenges = mutableMapOf<String, Challenge>()

    fun install(router: StandInRouter) = with(router) {
        post("passkeys/register/init") { request -> registrationOptions(request, null) }

        post("passkeys/register") { request ->
            val (user, isNew) = state.loginUser(registered(request, null))
            state.startSession(user, request, isNew)
        }

        post("passkeys/link/init") { request -> registrationOptions(request, state.requireUser(request)) }

        post("passkeys/link") { request ->
            val user = state.requireUser(request)
            state.link(user, registered(request, user))
            state.userJson(user)
        }

        post("passkeys/authenticate/init") { request -> authenticationOptions(request, LOGIN, null) }

        post("passkeys/authenticate") { request ->
            val (_, account) = asserted(request, LOGIN, null)
            if (request.string("challenge") != clientData(request).string("challenge")) {
                throw StandInError(401, "invalid_credentials", "The challenge does not match the signed one")
            }
            val (user, _) = state.loginUser(account.reverified())
            state.startSession(user, request, isNewUser = false)
        }

        post("passkeys/unlink") { request ->
            val user = state.requireUser(request)
            state.mfa.requireMfa(user, request)
            val id = request.string("credential_id")
            val account = with(state) { user.account(PASSKEY, id) }
            state.unlink(user, PASSKEY, id)
            if (account?.enrolledInMfa == true && (request.body["remove_as_mfa"] as? JsonPrimitive)?.booleanOrNull == true &&
                mfaPasskeys(user).isEmpty()
            ) {
                state.mfa.unenroll(user, PASSKEY)
            }
            state.userJson(user)
        }

        post("mfa/passkeys/init") { request ->
            val user = state.requireUser(request)
            if (mfaPasskeys(user).isEmpty()) throw StandInError(400, "invalid_data", "passkey is not enrolled as an MFA method")
            authenticationOptions(request, MFA, user)
        }

        post("mfa/passkeys/verify") { request ->
            val user = state.requireUser(request)
            val (_, account) = try {
                asserted(request, MFA, user)
            } catch (e: StandInError) {
                throw StandInError(401, "missing_or_invalid_mfa", e.message ?: "Invalid passkey")
            }
            if (!account.enrolledInMfa) throw StandInError(401, "missing_or_invalid_mfa", "This passkey is not enrolled for MFA")
            state.mfa.issueToken(user)
        }

        post("mfa/passkeys/enrollment") { request ->
            val user = state.requireUser(request)
            val ids = (request.body["credential_ids"] as? JsonArray)?.map { it.jsonPrimitive.content }
                ?: throw StandInError(400, "invalid_data", "Missing required field: credential_ids")
            if (ids.isEmpty()) {
                // No credentials: passkey MFA is removed, and with remove_for_login the passkeys too.
                state.mfa.requireToken(user, request)
                val enrolled = mfaPasskeys(user)
                state.mfa.unenroll(user, PASSKEY)
                val removeForLogin = (request.body["remove_for_login"] as? JsonPrimitive)?.booleanOrNull == true
                enrolled.forEach { if (removeForLogin) user.accounts.remove(it) else user.setMfa(it, false) }
            } else {
                state.mfa.requireMfa(user, request)
                val accounts = ids.map { id ->
                    with(state) { user.account(PASSKEY, id) } ?: throw StandInError(400, "invalid_data", "Passkey $id is not linked to this user")
                }
                accounts.forEach { user.setMfa(it, true) }
                state.mfa.enroll(user, PASSKEY)
            }
            state.userJson(user)
        }
    }

    private fun issue(purpose: String, rpId: String, user: StandInUser?): String =
        StandInJwt.b64(StandInJwt.randomId(32).encodeToByteArray()).also { challenges[it] = Challenge(purpose, rpId, user?.id) }

    /** WebAuthn creation options: a new user handle on sign-up, the user's own id when linking. */
    private fun registrationOptions(request: StandInRequest, user: StandInUser?): JsonObject {
        val rpId = request.string("relying_party")
        val purpose = if (user == null) SIGNUP else LINK
        val name = user?.id ?: "passkey-user-${StandInJwt.randomId(6)}"
        return buildJsonObject {
            putJsonObject("options") {
                put("challenge", issue(purpose, rpId, user))
                putJsonObject("rp") { put("id", rpId); put("name", request.header("lanvira-app-id") ?: rpId) }
                putJsonObject("user") {
                    put("id", StandInJwt.b64(name.encodeToByteArray()))
                    put("name", name)
                    put("display_name", name)
                }
                putJsonArray("pub_key_cred_params") { add(jsonOf("type" to "public-key", "alg" to ES256)) }
                put("timeout", 60_000)
                putJsonObject("authenticator_selection") { put("resident_key", "required"); put("user_verification", "required") }
                if (user != null) put("exclude_credentials", JsonArray(passkeys(user).map { jsonOf("id" to it.key, "type" to "public-key") }))
                put("attestation", "none")
            }
        }
    }

    /** WebAuthn request options: any passkey of the relying party for login, the user's MFA passkeys for MFA. */
    private fun authenticationOptions(request: StandInRequest, purpose: String, user: StandInUser?): JsonObject {
        val rpId = request.string("relying_party")
        return buildJsonObject {
            putJsonObject("options") {
                put("challenge", issue(purpose, rpId, user))
                put("rp_id", rpId)
                put("timeout", 60_000)
                put("user_verification", "required")
                if (user != null) put("allow_credentials", JsonArray(mfaPasskeys(user).map { jsonOf("id" to it.key, "type" to "public-key") }))
            }
        }
    }

    /** The new passkey account of a registration answering a challenge issued for [user] (null: sign-up). */
    private fun registered(request: StandInRequest, user: StandInUser?): StandInAccount {
        val rpId = request.string("relying_party")
        val response = authenticatorResponse(request)
        val data = clientData(request)
        take(data, "webauthn.create", if (user == null) SIGNUP else LINK, rpId, user)
        checkRpIdHash(decode(response.string("authenticator_data")), rpId)
        val id = credentialId(request)
        val publicKey = response.string("public_key")
            ?: throw StandInError(400, "invalid_data", "Missing required field: public_key")
        if (state.findAccountOwner(PASSKEY, id) != null) throw StandInError(400, "invalid_credentials", "This passkey is already registered")
        return StandInAccount(
            PASSKEY, id,
            jsonOf("type" to PASSKEY, "credential_id" to id, "public_key" to publicKey, "enrolled_in_mfa" to false,
                *AuthEndpoints.verified(StandInJwt.nowSeconds())),
        )
    }

    /** The owner and account of a passkey whose assertion answers a challenge issued for [purpose] and verifies. */
    private fun asserted(request: StandInRequest, purpose: String, user: StandInUser?): Pair<StandInUser, StandInAccount> {
        val response = authenticatorResponse(request)
        val challenge = take(clientData(request), "webauthn.get", purpose, request.string("relying_party"), user)
        val id = credentialId(request)
        val owner = state.findAccountOwner(PASSKEY, id)?.takeIf { user == null || it.id == user.id }
            ?: throw StandInError(401, "invalid_credentials", "Unknown passkey")
        val account = with(state) { owner.account(PASSKEY, id)!! }
        val authData = decode(response.string("authenticator_data"))
        checkRpIdHash(authData, challenge.rpId)
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(account.json.string("public_key")))))
            update(authData + sha256(decode(response.string("client_data_json"))))
            verify(decode(response.string("signature")))
        }
        if (!verified) throw StandInError(401, "invalid_credentials", "The passkey signature does not verify")
        return owner to account
    }

    /** Spends the challenge the client data carries; it must have been issued for this purpose, party and user. */
    private fun take(clientData: JsonObject, type: String, purpose: String, rpId: String, user: StandInUser?): Challenge {
        val challenge = challenges[clientData.string("challenge")]
        if (clientData.string("type") != type || challenge == null || challenge.purpose != purpose ||
            challenge.rpId != rpId || challenge.userId != user?.id
        ) {
            throw StandInError(401, "invalid_credentials", "The passkey answers no challenge issued for this request")
        }
        challenges.remove(clientData.string("challenge"))
        return challenge
    }

    private fun authenticatorResponse(request: StandInRequest): JsonObject =
        ((request.body["authenticator_response"] as? JsonObject)?.get("response") as? JsonObject)
            ?: throw StandInError(400, "invalid_data", "Missing required field: authenticator_response")

    private fun credentialId(request: StandInRequest) = request.body["authenticator_response"]!!.jsonObject.string("id")
        ?: throw StandInError(400, "invalid_data", "Missing required field: authenticator_response.id")

    private fun clientData(request: StandInRequest): JsonObject = runCatching {
        standInJson.parseToJsonElement(decode(authenticatorResponse(request).string("client_data_json")).decodeToString()).jsonObject
    }.getOrElse { throw StandInError(400, "invalid_data", "Unreadable client_data_json") }

    private fun checkRpIdHash(authData: ByteArray, rpId: String) {
        if (authData.size < 37 || !authData.copyOf(32).contentEquals(sha256(rpId.encodeToByteArray()))) {
            throw StandInError(401, "invalid_credentials", "The authenticator data is not for $rpId")
        }
    }

    private fun passkeys(user: StandInUser) = user.accounts.filter { it.type == PASSKEY }

    private fun mfaPasskeys(user: StandInUser) = passkeys(user).filter { it.enrolledInMfa }

    private val StandInAccount.enrolledInMfa get() = (json["enrolled_in_mfa"] as? JsonPrimitive)?.booleanOrNull == true

    private fun StandInUser.setMfa(account: StandInAccount, enrolled: Boolean) = with(state) {
        replaceAccount(PASSKEY, account.key, StandInAccount(PASSKEY, account.key, JsonObject(account.json + jsonOf("enrolled_in_mfa" to enrolled))))
    }

    private fun StandInAccount.reverified() =
        StandInAccount(type, key, JsonObject(json + jsonOf("latest_verified_at" to StandInJwt.nowSeconds())))

    private fun decode(b64url: String?): ByteArray = runCatching { Base64.getUrlDecoder().decode(b64url!!.trimEnd('=')) }
        .getOrElse { throw StandInError(400, "invalid_data", "Not base64url: $b64url") }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private companion object {
        const val PASSKEY = "passkey"
        const val ES256 = -7
        const val SIGNUP = "signup"
        const val LINK = "link"
        const val LOGIN = "login"
        const val MFA = "mfa"
    }
}
