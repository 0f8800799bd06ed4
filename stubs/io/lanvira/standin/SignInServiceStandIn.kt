// Stand-in for the hosted sign-in service (production: https://auth.lanvira.io/api/v1/): what it keeps
// (users and their linked accounts, the one-time codes it sent, sessions with the tokens it minted,
// analytics events) and how it mints tokens. The endpoints live in endpoint groups (AuthEndpoints.kt)
// that read and change this state; start() serves them on 127.0.0.1.
package io.lanvira.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * @param accessTokenLifetimeSeconds how long a minted access token lives. The SDK counts a token as
 *   expired 60 s before its exp, so a value under 60 makes it refresh before each authenticated call.
 * @param embeddedWalletMode the app config's embedded_wallet_config.mode.
 */
class SignInServiceStandIn(
    val accessTokenLifetimeSeconds: Long = 3600,
    val refreshTokenLifetimeSeconds: Long = 30L * 24 * 3600,
    val embeddedWalletMode: String = "user-controlled-server-wallets-only",
) {
    val router = StandInRouter()
    val state = SignInState(this)
    private val server = StandInHttpServer(router)

    init {
        AuthEndpoints(state).install(router)
        MfaEndpoints(state).install(router)
        PasskeyEndpoints(state).install(router)
        OAuthWalletEndpoints(state).install(router)
    }
    val wallets = WalletEndpoints(state).apply { install(router) }

    /** Starts serving; returns the base URL to point the SDK at, e.g. http://127.0.0.1:PORT/api/v1/ */
    fun start(): String = server.start() + API_PREFIX

    fun stop() = server.stop()

    /** The code last sent to this e-mail address or phone number and not used yet (a real service would send it). */
    fun lastCode(destination: String): String? = state.lastCode(destination)

    /** Analytics events received, in order, each with the headers' client ids added. */
    val analyticsEvents: List<JsonObject> get() = synchronized(state.analyticsEvents) { state.analyticsEvents.toList() }

    /** Every request seen, as "METHOD /path". */
    val requestLog: List<String> get() = synchronized(server.requestLog) { server.requestLog.toList() }
}

/** One linked account. [key] identifies it within its [type] (address, number, subject...). */
class StandInAccount(val type: String, val key: String, val json: JsonObject)

class StandInUser(val id: String, val createdAt: Long) {
    val accounts = mutableListOf<StandInAccount>()
    val mfaMethods = mutableListOf<JsonObject>()
}

/** A login session: one refresh token is valid at a time, each refresh rotates it. */
class StandInSession(val id: String, val userId: String, val appId: String, var refreshToken: String) {
    var revoked = false
}

/** What the service keeps. Handlers run one at a time, so plain collections do. */
class SignInState(private val service: SignInServiceStandIn) {
    val jwt = StandInJwt()
    val users = linkedMapOf<String, StandInUser>()
    val sessions = mutableMapOf<String, StandInSession>()
    val analyticsEvents = mutableListOf<JsonObject>()
    private val codes = mutableMapOf<String, String>()

    val embeddedWalletMode: String get() = service.embeddedWalletMode

    private fun normalize(destination: String) = destination.trim().lowercase()

    // region one-time codes

    fun issueCode(destination: String): String {
        val code = StandInJwt.randomCode()
        synchronized(codes) { codes[normalize(destination)] = code }
        return code
    }

    fun lastCode(destination: String): String? = synchronized(codes) { codes[normalize(destination)] }

    /** Accepts only the code last issued to [destination], once. */
    fun consumeCode(destination: String, code: String) {
        synchronized(codes) {
            val key = normalize(destination)
            val issued = codes[key]
                ?: throw StandInError(400, "invalid_credentials", "No code was sent to $destination")
            if (issued != code.trim()) throw StandInError(401, "invalid_credentials", "Invalid code")
            codes.remove(key)
        }
    }

    // endregion
    // region users and accounts

    fun createUser(): StandInUser =
        StandInUser("did:lanvira:${StandInJwt.randomId(12)}", StandInJwt.nowSeconds()).also { users[it.id] = it }

    fun findAccountOwner(type: String, key: String): StandInUser? =
        users.values.firstOrNull { user -> user.accounts.any { it.type == type && it.key == key } }

    fun StandInUser.account(type: String, key: String): StandInAccount? =
        accounts.firstOrNull { it.type == type && it.key == key }

    /** The user holding this account, or a new user with it (on first login). */
    fun loginUser(account: StandInAccount): Pair<StandInUser, Boolean> {
        findAccountOwner(account.type, account.key)?.let { user ->
            user.replaceAccount(account.type, account.key, account.refreshed(user.account(account.type, account.key)))
            return user to false
        }
        return createUser().also { it.accounts += account } to true
    }

    /** Links [account] to [user]; 4xx if another user holds it. */
    fun link(user: StandInUser, account: StandInAccount) {
        val owner = findAccountOwner(account.type, account.key)
        if (owner != null && owner.id != user.id) {
            throw StandInError(400, "linked_to_another_user", "This ${account.type} account belongs to another user")
        }
        user.replaceAccount(account.type, account.key, account.refreshed(user.account(account.type, account.key)))
    }

    fun unlink(user: StandInUser, type: String, key: String) {
        if (!user.accounts.removeAll { it.type == type && it.key == key }) {
            throw StandInError(404, "not_found", "No $type account $key is linked to this user")
        }
    }

    /** Replaces the account (type, key) in place, or appends [account] if there is none. */
    fun StandInUser.replaceAccount(type: String, key: String, account: StandInAccount) {
        val index = accounts.indexOfFirst { it.type == type && it.key == key }
        if (index >= 0) accounts[index] = account else accounts += account
    }

    /** Keeps first_verified_at of the account it replaces; the rest comes from the new one. */
    private fun StandInAccount.refreshed(previous: StandInAccount?): StandInAccount {
        val first = previous?.json?.get("first_verified_at") ?: return this
        return StandInAccount(type, key, JsonObject(json + ("first_verified_at" to first)))
    }

    fun userJson(user: StandInUser): JsonObject = buildJsonObject {
        put("id", user.id)
        put("created_at", user.createdAt)
        put("linked_accounts", JsonArray(user.accounts.map { it.json }))
        put("mfa_methods", JsonArray(user.mfaMethods))
        put("has_accepted_terms", false)
        put("is_guest", false)
    }

    // endregion
    // region sessions and tokens

    /** The user whose access token the request carries (Bearer); 401 otherwise. */
    fun requireUser(request: StandInRequest): StandInUser {
        val token = request.bearer ?: throw StandInError(401, "missing_auth_token", "Missing access token")
        val claims = jwt.verifiedClaims(token)?.takeIf { it.string("typ") == "access" }
            ?: throw StandInError(401, "invalid_auth_token", "Invalid access token")
        if (StandInJwt.isExpired(claims)) throw StandInError(401, "invalid_auth_token", "Access token expired")
        val session = sessions[claims.string("sid")]
        if (session == null || session.revoked) throw StandInError(401, "invalid_auth_token", "Session ended")
        return users[claims.string("sub")] ?: throw StandInError(401, "invalid_auth_token", "Unknown user")
    }

    /** Opens a session for [user]; the reply is the service's session body with fresh tokens. */
    fun startSession(user: StandInUser, request: StandInRequest, isNewUser: Boolean): JsonObject {
        val appId = request.header("lanvira-app-id").orEmpty()
        val session = StandInSession(StandInJwt.randomId(12), user.id, appId, "")
        sessions[session.id] = session
        return sessionReply(user, session, isNewUser)
    }

    /** Checks [refreshToken] is the current one of a live session and rotates it. */
    fun refresh(refreshToken: String): JsonObject {
        val claims = jwt.verifiedClaims(refreshToken)?.takeIf { it.string("typ") == "refresh" }
            ?: throw StandInError(401, "invalid_refresh_token", "Invalid refresh token")
        val session = sessions[claims.string("sid")]
        if (session == null || session.revoked || session.refreshToken != refreshToken || StandInJwt.isExpired(claims)) {
            throw StandInError(401, "invalid_refresh_token", "Refresh token expired, revoked or already used")
        }
        val user = users[session.userId] ?: throw StandInError(401, "invalid_refresh_token", "Unknown user")
        return sessionReply(user, session, isNewUser = false)
    }

    /** Ends the session that [refreshToken] (or else [accessToken]) belongs to. */
    fun revoke(refreshToken: String?, accessToken: String?): Boolean {
        val sid = listOfNotNull(refreshToken, accessToken).firstNotNullOfOrNull { jwt.verifiedClaims(it)?.string("sid") }
        val session = sid?.let { sessions[it] } ?: return false
        session.revoked = true
        return true
    }

    private fun sessionReply(user: StandInUser, session: StandInSession, isNewUser: Boolean): JsonObject {
        val now = StandInJwt.nowSeconds()
        val refreshToken = jwt.mint(claims(user, session, "refresh", now, service.refreshTokenLifetimeSeconds))
        session.refreshToken = refreshToken
        return buildJsonObject {
            put("user", userJson(user))
            put("token", jwt.mint(claims(user, session, "access", now, service.accessTokenLifetimeSeconds)))
            put("refresh_token", refreshToken)
            put("identity_token", identityToken(user, session.appId))
            put("session_update_action", "set")
            put("is_new_user", isNewUser)
        }
    }

    private fun claims(user: StandInUser, session: StandInSession, type: String, now: Long, lifetime: Long) =
        buildJsonObject {
            put("sid", session.id)
            put("sub", user.id)
            put("iss", ISSUER)
            put("aud", session.appId)
            put("typ", type)
            put("jti", StandInJwt.randomId(8))
            put("iat", now)
            put("exp", now + lifetime)
        }

    /** The identity token: the user and its linked accounts (as a JSON string claim). */
    fun identityToken(user: StandInUser, appId: String): String {
        val now = StandInJwt.nowSeconds()
        return jwt.mint(buildJsonObject {
            put("sub", user.id)
            put("iss", ISSUER)
            put("aud", appId)
            put("typ", "identity")
            put("iat", now)
            put("exp", now + service.accessTokenLifetimeSeconds)
            put("linked_accounts", JsonArray(user.accounts.map { it.json }).toString())
        })
    }

    // endregion

    companion object {
        const val ISSUER = "lanvira.io"
    }
}

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
    pairs.filter { it.second != null }.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    },
)
