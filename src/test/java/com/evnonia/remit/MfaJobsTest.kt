package com.evnonia.remit

import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import io.lanvira.standin.StandInTotp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The MFA jobs (core, SMS, TOTP) through the plug-in, against the sign-in service stand-in. */
@RunWith(RobolectricTestRunner::class)
class MfaJobsTest {
    /**
     * The pairs become the single map argument the plug-in method receives.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(method, mapOf(*args))

    /** A fresh user, signed in by SMS code. */
    private fun login(phone: String) {
        // The app is shared across tests, so the previous test's session is ended before signing
        // in.
        dart.call("logout", null)
        call("smsSendCode", "phoneNumber" to phone)
        assertTrue(call("smsLoginWithCode", "phoneNumber" to phone, "code" to standIn.lastCode(phone)).startsWith("success"))
    }

    /**
     * Returns the enroll reply so callers can inspect its mfaMethods list.
     */
    private fun enrollSms(phone: String): String {
        // The MFA number differs from the sign-in number, e.g. …0202 against the login's …0201.
        assertEquals("success true", call("mfaSmsSendCodeEnroll", "phoneNumber" to phone))
        return call("mfaSmsEnroll", "phoneNumber" to phone, "code" to standIn.lastCode(phone))
    }

    private fun verifySms(phone: String) {
        // This code goes to the enrolled MFA number, so the caller passes that number to read it
        // back.
        assertEquals("success true", call("mfaSmsSendCodeVerify"))
        assertEquals("success true", call("mfaSmsVerify", "code" to standIn.lastCode(phone)))
    }

    /** Sends [method] and idles until the plug-in asks Dart for MFA; the reply is still pending. */
    private fun blockOnMfa(method: String, args: Any? = null) = dart.send(method, args).also { reply ->
        val before = printed.count { it.startsWith("onMfaRequired") }
        // The wait ends once onMfaRequired has been printed more times than the count taken here.
        dart.await(reply) { printed.count { it.startsWith("onMfaRequired") } > before }
        // A null reply shows the action is still blocked, waiting for Dart.
        assertEquals(null, reply.get())
    }

    @Test
    fun smsMfaJob() {
        login("+15555550201")
        // After enrolling, the reply lists sms as the user's one MFA method.
        assertTrue(enrollSms("+15555550202").contains("\"mfaMethods\":[{\"type\":\"sms\""))
        verifySms("+15555550202")
        assertTrue(call("mfaSmsUnenroll").contains("\"mfaMethods\":[]"))
    }

    @Test
    fun totpMfaJob() {
        login("+15555550211")
        // The secret is read from the JSON reply as base32 letters and digits, and StandInTotp
        // computes the current code from it.
        val secret = Regex("\"secret\":\"([A-Z2-7]+)\"").find(call("mfaTotpGenerateSecret"))!!.groupValues[1]
        assertTrue(call("mfaTotpEnroll", "code" to StandInTotp.code(secret)).contains("\"mfaMethods\":[{\"type\":\"totp\""))
        assertEquals("success true", call("mfaTotpVerify", "code" to StandInTotp.code(secret)))
        assertTrue(call("mfaTotpUnenroll").contains("\"mfaMethods\":[]"))
    }

    @Test
    fun guardedActionAsksDartForMfaAndResumesAfterVerification() {
        // The timeout is raised to 60 s so that verification can finish before it fires; finally
        // restores TIMEOUT_MS because later tests share this app.
        assertEquals("success null", call("mfaSetConfig", "timeoutMs" to 60_000))
        try {
            login("+15555550221")
            enrollSms("+15555550222")
            // The service now wants an MFA token for the wallet key: signing waits for Dart to verify and resume.
            val reply = blockOnMfa("generateAuthorizationSignatureFromBytes", listOf(1, 2, 3))
            // onMfaRequired names the sign-in number …0221, not the MFA number.
            assertTrue(printed.last { it.startsWith("onMfaRequired") }.contains("+15555550221"))
            verifySms("+15555550222")
            assertEquals("success null", call("mfaResumeBlockedActions"))
            // Once resumed, the blocked signing call completes with a base64 signature.
            assertTrue(dart.await(reply).matches(Regex("success \"[A-Za-z0-9+/]+=*\"")))
        } finally {
            call("mfaSetConfig", "timeoutMs" to TIMEOUT_MS)
        }
    }

    @Test
    fun blockedActionFailsWhenDartCancelsOrTheTimeOutPasses() {
        login("+15555550231")
        enrollSms("+15555550232")
        val cancelled = blockOnMfa("mfaSmsUnenroll")
        // Resuming with an error fails the blocked unenroll, passing the error text through as
        // MFA_SMS_ERROR.
        assertEquals("success null", call("mfaResumeBlockedActions", "error" to "User cancelled"))
        assertEquals("error MFA_SMS_ERROR: User cancelled", dart.await(cancelled))

        // Nothing resumes this second call, so it fails only after the timeout; the check below
        // needs at least TIMEOUT_MS, 2000 ms, to have passed.
        val started = System.currentTimeMillis()
        val timedOut = blockOnMfa("mfaSmsUnenroll")
        assertEquals("error MFA_SDK_TIMEOUT: MFA verification timed out", dart.await(timedOut))
        assertTrue(System.currentTimeMillis() - started >= TIMEOUT_MS)
    }

    @Test
    fun wrongCodesAndMissingMfaTokenGiveTheMappedErrors() {
        login("+15555550241")
        call("mfaSmsSendCodeEnroll", "phoneNumber" to "+15555550242")
        // "000000" stands for a wrong SMS code here.
        assertEquals("error MFA_MISSING_OR_INVALID: Invalid code", call("mfaSmsEnroll", "phoneNumber" to "+15555550242", "code" to "000000"))
        enrollSms("+15555550242")
        call("mfaSmsSendCodeVerify")
        assertEquals("error MFA_MISSING_OR_INVALID: Invalid code", call("mfaSmsVerify", "code" to "000000"))
        // A second method needs a verified MFA token once one is enrolled.
        assertEquals("error MFA_MISSING_OR_INVALID: MFA verification is required", call("mfaTotpGenerateSecret"))
        verifySms("+15555550242")
        val secret = Regex("\"secret\":\"([A-Z2-7]+)\"").find(call("mfaTotpGenerateSecret"))!!.groupValues[1]
        // Adding 1 modulo a million keeps six digits and always differs from the right code, e.g.
        // "999999" gives "000000" and "000123" gives "000124".
        val wrong = ((StandInTotp.code(secret).toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals("error MFA_MISSING_OR_INVALID: Invalid TOTP code", call("mfaTotpEnroll", "code" to wrong))
    }

    companion object {
        const val TIMEOUT_MS = 2_000
        val standIn = SignInServiceStandIn().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
        val printed = mutableListOf<String>()

        /** One app start for the class, with MFA on and a short time-out. */
        val dart by lazy {
            // Every line the app prints is added to printed, which blockOnMfa reads.
            DartSide(null, 30_000, { printed += it }, standIn).also {
                val init = mapOf(
                    "appId" to "app-id", "appClientId" to "client-id", "shouldInitializeCustomAuth" to false,
                    "shouldInitializeMfa" to true, "mfaTimeoutMs" to TIMEOUT_MS,
                )
                // MFA is switched on, with the short TIMEOUT_MS timeout that the timeout test
                // waits out.
                assertEquals("success \"Lanvira initialized successfully\"", it.call("initializeLanvira", init))
            }
        }
    }
}
