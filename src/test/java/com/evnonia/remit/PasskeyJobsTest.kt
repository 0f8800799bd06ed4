package com.evnonia.remit

import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The passkey jobs (sign-up, login, link, unlink) and passkey MFA through the plug-in, with the
 * authenticator stand-in androidx.credentials loads from the service the start installs, and the sign-in service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PasskeyJobsTest {
    /** Robolectric resets the device's services after each test: the authenticator is installed again. */
    @Before
    fun installAuthenticator() = Device.installAuthenticator()

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(method, mapOf(*args))

    private fun credentialIds(reply: String) = ID.findAll(reply).map { it.groupValues[1] }.toList()

    /** A new user signed up with a passkey for [RP]; its credential id. */
    private fun signup(): String {
        dart.call("logout", null)
        val user = call("passkeySignup", "relyingParty" to RP, "displayName" to "Ann")
        assertTrue(user, user.startsWith("success") && user.contains("\"type\":\"passkey\""))
        return credentialIds(user).single()
    }

    @Test
    fun signupAndLoginJobs() {
        val id = signup()
        val userId = Regex("\"id\":\"(did:[^\"]+)\"").find(dart.call("getUser", null))!!.groupValues[1]
        dart.call("logout", null)
        val user = call("passkeyLogin", "relyingParty" to RP)
        assertTrue(user, user.contains("\"id\":\"$userId\"") && credentialIds(user) == listOf(id))
    }

    @Test
    fun linkJob() {
        val first = signup()
        val user = call("passkeyLink", "relyingParty" to RP, "displayName" to "Ann's tablet")
        assertEquals(2, credentialIds(user).toSet().size)
        assertEquals(first, credentialIds(user).first())
    }

    @Test
    fun mfaPasskeyJobsAndUnlink() {
        val first = signup()
        val second = credentialIds(call("passkeyLink", "relyingParty" to RP)).last()
        assertTrue(call("mfaPasskeyEnroll", "credentialIds" to listOf(first)).contains("\"mfaMethods\":[{\"type\":\"passkey\""))
        assertEquals("success true", call("mfaPasskeyVerify", "relyingParty" to RP))
        // Removing a passkey spends the MFA token.
        assertEquals(listOf(first), credentialIds(call("passkeyUnlink", "credentialId" to second)))
        assertEquals("success true", call("mfaPasskeyVerify", "relyingParty" to RP))
        val user = call("mfaPasskeyUnenroll", "removeForLogin" to false)
        assertTrue(user, user.contains("\"mfaMethods\":[]") && credentialIds(user) == listOf(first))
    }

    @Test
    fun noPasskeyOrNoMfaTokenGiveTheMappedErrors() {
        assertEquals("error INVALID_ARGUMENT: Relying party is required for passkey login", call("passkeyLogin"))
        signup()
        assertEquals("error PASSKEY_LOGIN_ERROR: No passkey credentials found for this relying party", call("passkeyLogin", "relyingParty" to "other.example.com"))
        assertEquals("error MFA_PASSKEY_ERROR: passkey is not enrolled as an MFA method", call("mfaPasskeyVerify", "relyingParty" to RP))
        val second = credentialIds(call("passkeyLink", "relyingParty" to RP)).last()
        // No MFA token: the unlink asks Dart for MFA and fails once the time-out passes.
        assertEquals("error PASSKEY_UNLINK_ERROR: MFA verification timed out", call("passkeyUnlink", "credentialId" to second))
        assertTrue(printed.any { it.startsWith("onMfaRequired") })
        call("mfaPasskeyEnroll", "credentialIds" to listOf(second))
        assertEquals("error MFA_SDK_TIMEOUT: MFA verification timed out", call("mfaPasskeyUnenroll"))
    }

    companion object {
        const val RP = "remit.example.com"
        val ID = Regex("\"credentialId\":\"([^\"]+)\"")
        val standIn = SignInServiceStandIn().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
        val printed = mutableListOf<String>()

        /** One app start for the class, with MFA on and a short time-out. */
        val dart by lazy {
            DartSide(null, 30_000, { printed += it }, standIn).also {
                val init = mapOf("appId" to "app-id", "appClientId" to "client-id", "shouldInitializeCustomAuth" to false, "shouldInitializeMfa" to true, "mfaTimeoutMs" to 1_500)
                assertEquals("success \"Lanvira initialized successfully\"", it.call("initializeLanvira", init))
            }
        }
    }
}
