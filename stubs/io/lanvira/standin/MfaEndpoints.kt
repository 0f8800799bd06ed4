// Stand-in for the hosted sign-in service's MFA endpoints (production: https://auth.lanvira.io/api/v1/mfa/...):
// SMS (mfa/passwordless_sms/init|enroll|verify|unenroll) and TOTP (mfa/totp/init|enroll|verify|unenroll).
// The MFA state lives in one reusable place, StandInMfa (reach it as `state.mfa` from any endpoint group):
// each user's enrolled methods (kept in StandInUser.mfaMethods, so they show in the user's mfa_methods),
// the phone enrolled for SMS, the TOTP secrets issued, and the MFA tokens a verification mints (JWTs with
// typ "mfa"). A guarded endpoint calls `state.mfa.requireMfa(user, request)`: once the user has enrolled a
// method it answers the "MFA required" error codes the SDK prompts for (io.lanvira.auth.mfa.MfaErrorCodes)
// unless a valid token comes in the lanvira-mfa-token header. Passkey MFA adds its methods to the same state.
package io.lanvira.standin

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.WeakHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject

/** The MFA state of one stand-in (see the top of this file). */
class StandInMfa(private val state: SignInState) {
    /** Phone number enrolled for SMS MFA, by user id. */
    private val smsPhones = mutableMapOf<String, String>()

    /** The TOTP secret last issued (init) and the one enrolled, by user id. */
    private val issuedTotpSecrets = mutableMapOf<String, String>()
    private val totpSecrets = mutableMapOf<String, String>()

    fun isEnrolled(user: StandInUser, type: String) = user.mfaMethods.any { it.string("type") == type }

    /** Adds (or re-verifies) [type] in the user's mfa_methods. */
    fun enroll(user: StandInUser, type: String) {
        user.mfaMethods.removeAll { it.string("type") == type }
        user.mfaMethods += jsonOf("type" to type, "verified_at" to StandInJwt.nowSeconds())
    }

    fun unenroll(user: StandInUser, type: String) {
        if (!user.mfaMethods.removeAll { it.string("type") == type }) {
            throw StandInError(400, "invalid_data", "$type is not enrolled as an MFA method")
        }
    }

    /** The reply of a passed verification: a fresh MFA token for [user]. */
    fun issueToken(user: StandInUser): JsonObject {
        val now = StandInJwt.nowSeconds()
        val claims = jsonOf("sub" to user.id, "iss" to SignInState.ISSUER, "typ" to "mfa", "iat" to now, "exp" to now + TOKEN_LIFETIME_SECONDS)
        return jsonOf("token" to state.jwt.mint(claims))
    }

    /** Passes when the user has no MFA method enrolled, else see [requireToken]. */
    fun requireMfa(user: StandInUser, request: StandInRequest) {
        if (user.mfaMethods.isNotEmpty()) requireToken(user, request)
    }

    /** Passes only with a valid, unexpired MFA token of [user] in the lanvira-mfa-token header. */
    fun requireToken(user: StandInUser, request: StandInRequest) {
        val token = request.header(MFA_TOKEN_HEADER)
            ?: throw StandInError(401, "missing_or_invalid_mfa", "MFA verification is required")
        val claims = state.jwt.verifiedClaims(token)?.takeIf { it.string("typ") == "mfa" && it.string("sub") == user.id }
        if (claims == null || StandInJwt.isExpired(claims)) {
            throw StandInError(401, "expired_or_invalid_mfa_token", "MFA token is expired or invalid")
        }
    }

    fun install(router: StandInRouter) = with(router) {
        post("mfa/passwordless_sms/init") { request ->
            val user = state.requireUser(request)
            when (request.string("action")) {
                "enroll" -> {
                    requireMfa(user, request)
                    state.issueCode(request.string("phoneNumber"))
                }
                "verify" -> state.issueCode(smsPhones[user.id] ?: throw notEnrolled("sms"))
                else -> throw StandInError(400, "invalid_data", "action must be enroll or verify")
            }
            jsonOf("success" to true)
        }

        post("mfa/passwordless_sms/enroll") { request ->
            val user = state.requireUser(request)
            val phone = request.string("phoneNumber")
            checkSmsCode(phone, request.string("code"))
            smsPhones[user.id] = phone.trim()
            enroll(user, "sms")
            state.userJson(user)
        }

        post("mfa/passwordless_sms/verify") { request ->
            val user = state.requireUser(request)
            checkSmsCode(smsPhones[user.id] ?: throw notEnrolled("sms"), request.string("code"))
            issueToken(user)
        }

        post("mfa/passwordless_sms/unenroll") { request ->
            val user = state.requireUser(request)
            requireToken(user, request)
            unenroll(user, "sms")
            smsPhones.remove(user.id)
            state.userJson(user)
        }

        post("mfa/totp/init") { request ->
            val user = state.requireUser(request)
            requireMfa(user, request)
            val secret = StandInTotp.newSecret()
            issuedTotpSecrets[user.id] = secret
            val app = request.header("lanvira-app-id") ?: "Lanvira"
            jsonOf("totpSecret" to secret, "totpAuthUrl" to "otpauth://totp/$app:${user.id}?secret=$secret&issuer=$app")
        }

        post("mfa/totp/enroll") { request ->
            val user = state.requireUser(request)
            val secret = issuedTotpSecrets[user.id]
                ?: throw StandInError(400, "invalid_data", "No TOTP secret was generated for this user")
            checkTotpCode(secret, request.string("code"))
            totpSecrets[user.id] = secret
            issuedTotpSecrets.remove(user.id)
            enroll(user, "totp")
            state.userJson(user)
        }

        post("mfa/totp/verify") { request ->
            val user = state.requireUser(request)
            checkTotpCode(totpSecrets[user.id] ?: throw notEnrolled("totp"), request.string("code"))
            issueToken(user)
        }

        post("mfa/totp/unenroll") { request ->
            val user = state.requireUser(request)
            requireToken(user, request)
            unenroll(user, "totp")
            totpSecrets.remove(user.id)
            state.userJson(user)
        }
    }

    private fun checkSmsCode(phone: String, code: String) {
        try {
            state.consumeCode(phone, code)
        } catch (e: StandInError) {
            throw StandInError(401, "missing_or_invalid_mfa", e.message ?: "Invalid code")
        }
    }

    private fun checkTotpCode(secret: String, code: String) {
        if (!StandInTotp.accepts(secret, code.trim())) throw StandInError(401, "missing_or_invalid_mfa", "Invalid TOTP code")
    }

    private fun notEnrolled(type: String) = StandInError(400, "invalid_data", "$type is not enrolled as an MFA method")

    companion object {
        const val MFA_TOKEN_HEADER = "lanvira-mfa-token"
        const val TOKEN_LIFETIME_SECONDS = 600L
        private val byState = WeakHashMap<SignInState, StandInMfa>()

        fun of(state: SignInState): StandInMfa = synchronized(byState) { byState.getOrPut(state) { StandInMfa(state) } }
    }
}

/** The MFA state kept next to this sign-in state. */
val SignInState.mfa: StandInMfa get() = StandInMfa.of(this)

/** The MFA endpoint group, registered like the others in SignInServiceStandIn.init. */
class MfaEndpoints(private val state: SignInState) {
    fun install(router: StandInRouter) = state.mfa.install(router)
}

/** RFC 6238 TOTP as authenticator apps compute it: HMAC-SHA1, 30 s steps, 6 digits, base32 secrets. */
object StandInTotp {
    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private val random = SecureRandom()

    /** A 160-bit secret, base32 without padding. */
    fun newSecret(): String = ByteArray(20).also { random.nextBytes(it) }.let { bytes ->
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        bits.chunked(5).joinToString("") { BASE32[it.padEnd(5, '0').toInt(2)].toString() }
    }

    /** The code for [secret] at [timeMillis]. */
    fun code(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
        val key = secret.uppercase().filter { it in BASE32 }
            .map { BASE32.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
            .chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return "%06d".format(binary % 1_000_000)
    }

    /** Accepts the code of the current step or the one before (a code typed just as it turned). */
    fun accepts(secret: String, code: String, nowMillis: Long = System.currentTimeMillis()) =
        code == code(secret, nowMillis) || code == code(secret, nowMillis - 30_000)
}
