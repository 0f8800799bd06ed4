// Stand-in for the hosted sign-in service's auth endpoints (production: https://auth.lanvira.io/api/v1/):
// e-mail and SMS one-time codes (passwordless/..., passwordless_sms/...), custom-auth login
// (custom_jwt_account/authenticate), sessions (refresh, logout), users/me, analytics_events and the
// app config (apps/{appId}). Each answer is built from what the request carries and the state kept.
package io.lanvira.standin

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthEndpoints(private val state: SignInState) {

    /**
     * A one-time-code login method: its path segment, linked-account type, and the body keys the
     * SDK sends for it (login/link, update, unlink).
     */
    private class OtpChannel(
        val path: String,
        val accountType: String,
        val field: String,
        val oldField: String,
        val newField: String,
        val unlinkField: String,
        val accountJson: (value: String, now: Long) -> JsonObject,
    ) {
        /** Accounts are matched case-insensitively (e-mail), ignoring surrounding blanks. */
        fun key(value: String) = value.trim().lowercase()

        fun account(value: String) = StandInAccount(accountType, key(value), accountJson(value.trim(), StandInJwt.nowSeconds()))
    }

    private val channels = listOf(
        OtpChannel("passwordless", "email", "email", "oldAddress", "newAddress", "address") { value, now ->
            jsonOf("type" to "email", "address" to value, *verified(now))
        },
        OtpChannel("passwordless_sms", "phone", "phoneNumber", "old_phone_number", "new_phone_number", "phoneNumber") { value, now ->
            jsonOf("type" to "phone", "phone_number" to value, *verified(now))
        },
    )

    fun install(router: StandInRouter) = with(router) {
        channels.forEach { channel -> installOtp(channel) }

        post("custom_jwt_account/authenticate") { request ->
            val token = request.string("token")
            val claims = StandInJwt.decodeClaims(token)
            if (claims != null && StandInJwt.isExpired(claims)) {
                throw StandInError(401, "invalid_credentials", "Custom auth token has expired")
            }
            val subject = claims?.let { it.string("sub") ?: throw StandInError(400, "invalid_data", "Custom auth token has no sub") }
                ?: token
            val (user, isNew) = state.loginUser(
                StandInAccount("custom_auth", subject, jsonOf("type" to "custom_auth", "custom_user_id" to subject, *verified(StandInJwt.nowSeconds()))),
            )
            state.startSession(user, request, isNew)
        }

        post("sessions") { request ->
            state.refresh(request.string("refresh_token"))
        }

        post("sessions/logout") { request ->
            val revoked = state.revoke(request.stringOrNull("refresh_token"), request.bearer)
            jsonOf("success" to revoked)
        }

        get("users/me") { request ->
            val user = state.requireUser(request)
            jsonOf("user" to state.userJson(user), "identity_token" to state.identityToken(user, request.header("lanvira-app-id").orEmpty()))
        }

        post("analytics_events") { request ->
            request.string("event_name")
            val event = JsonObject(
                request.body + jsonOf(
                    "client_analytics_id" to request.header("lanvira-ca-id"),
                    "lanvira_client" to request.header("lanvira-client"),
                    "app_id" to request.header("lanvira-app-id"),
                ),
            )
            synchronized(state.analyticsEvents) { state.analyticsEvents += event }
            JsonObject(emptyMap())
        }

        get("apps/{appId}") { request -> appConfig(request) }
    }

    private fun StandInRouter.installOtp(channel: OtpChannel) {
        post("${channel.path}/init") { request ->
            state.issueCode(request.string(channel.field))
            jsonOf("success" to true)
        }

        post("${channel.path}/authenticate") { request ->
            val value = request.string(channel.field)
            state.consumeCode(value, request.string("code"))
            val (user, isNew) = state.loginUser(channel.account(value))
            state.startSession(user, request, isNew)
        }

        post("${channel.path}/link") { request ->
            val user = state.requireUser(request)
            val value = request.string(channel.field)
            state.consumeCode(value, request.string("code"))
            state.link(user, channel.account(value))
            state.userJson(user)
        }

        post("${channel.path}/update") { request ->
            val user = state.requireUser(request)
            val oldKey = channel.key(request.string(channel.oldField))
            val newValue = request.string(channel.newField)
            with(state) {
                user.account(channel.accountType, oldKey)
                    ?: throw StandInError(400, "invalid_data", "${request.string(channel.oldField)} is not linked to this user")
                consumeCode(newValue, request.string("code"))
                val owner = findAccountOwner(channel.accountType, channel.key(newValue))
                if (owner != null && owner.id != user.id) {
                    throw StandInError(400, "linked_to_another_user", "$newValue belongs to another user")
                }
                user.replaceAccount(channel.accountType, oldKey, channel.account(newValue))
            }
            state.userJson(user)
        }

        post("${channel.path}/unlink") { request ->
            val user = state.requireUser(request)
            state.unlink(user, channel.accountType, channel.key(request.string(channel.unlinkField)))
            state.userJson(user)
        }
    }

    /** The app's config: the app id from the path, the embedded wallet mode this stand-in was given. */
    private fun appConfig(request: StandInRequest): JsonElement {
        val appId = request.params.getValue("appId")
        val headerAppId = request.header("lanvira-app-id")
        if (headerAppId != null && headerAppId != appId) {
            throw StandInError(400, "invalid_app_id", "App id $appId does not match the lanvira-app-id header")
        }
        return buildJsonObject {
            put("id", appId)
            put("name", appId)
            put("embedded_wallet_config", buildJsonObject { put("mode", state.embeddedWalletMode) })
        }
    }

    companion object {
        /** The verification timestamps of an account verified [now] (seconds). */
        fun verified(now: Long): Array<Pair<String, Any?>> =
            arrayOf("verified_at" to now, "first_verified_at" to now, "latest_verified_at" to now)
    }
}
