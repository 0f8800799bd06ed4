/*
 * Drives the OAuth, SIWE and SIWS methods through a DartSide shared by the class, logging out
 * before each test. oauth sends a call, waits for the browser to open, lets the given action run
 * and then awaits the reply. signedArgs asks the plug-in for a sign-in message and signs it with a
 * TestWallets key. walletJob logs in, unlinks and links again with that address, generating a new
 * message for each signed step.
 */
package com.evnonia.remit

import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.OAuthWalletEndpoints
import io.lanvira.standin.SignInServiceStandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The OAuth, SIWE and SIWS jobs, through the plug-in, against the sign-in service stand-in. */
@RunWith(RobolectricTestRunner::class)
class OAuthSiweSiwsJobsTest {
    init {
        // Runs for each test instance, so every test starts signed out in the shared app.
        dart.call("logout", null)
    }

    /** Sends an OAuth call, lets the user act in the browser once it opens, and returns the call's reply. */
    private fun oauth(method: String, provider: String, browse: () -> String): String {
        // send rather than call, so the reply stays pending while the browser step happens.
        val reply = dart.send(method, mapOf("provider" to provider, "appUrlScheme" to "com.evnonia.remit"))
        // The wait ends once the plug-in has opened the browser.
        dart.await(reply) { dart.browserOpen() }
        browse()
        return dart.await(reply)
    }

    /** The message generated for the test wallet on [chain] ("siwe"/"siws"), and the arguments that sign in with it. */
    private fun signedArgs(chain: String): Map<String, Any?> {
        val address = if (chain == "siwe") TestWallets.ethereumAddress else TestWallets.solanaAddress
        // The same parameters, chainId "1" included, serve both SIWE and SIWS.
        val params = mapOf("walletAddress" to address, "appDomain" to "remit.example", "appUri" to "https://remit.example", "chainId" to "1")
        val method = if (chain == "siwe") "generateSiweMessage" else "generateSiwsMessage"
        val reply = dart.call(method, params)
        assertTrue(reply, reply.startsWith("success \"remit.example wants you to sign in") && reply.contains(address))
        // The reply is "success " followed by a JSON string literal; parsing it yields the message
        // unquoted and unescaped.
        val message = Json.parseToJsonElement(reply.removePrefix("success ")).jsonPrimitive.content
        val signature = if (chain == "siwe") TestWallets.ethereumSign(message) else TestWallets.solanaSign(message)
        // The sign-in arguments are the generation parameters plus the message and its signature.
        return params + mapOf("message" to message, "signature" to signature)
    }

    private fun walletJob(chain: String) {
        val address = if (chain == "siwe") TestWallets.ethereumAddress else TestWallets.solanaAddress
        val login = dart.call("${chain}Login", signedArgs(chain))
        assertTrue(login, login.contains("\"address\":\"$address\""))
        val unlink = dart.call("${chain}Unlink", mapOf("address" to address))
        // After unlinking, the reply no longer lists the address.
        assertTrue(unlink, unlink.startsWith("success") && !unlink.contains(address))
        // A new message is generated and signed rather than reusing the login's message.
        val link = dart.call("${chain}Link", signedArgs(chain))
        assertTrue(link, link.contains("\"address\":\"$address\""))
    }

    @Test
    fun oauthJob() {
        val login = oauth("oauthLogin", "google") { dart.browser("ann@gmail.com") }
        // The expected subject is derived from the provider and the account email by
        // OAuthWalletEndpoints.
        assertTrue(login, login.contains("\"subject\":\"${OAuthWalletEndpoints.subject("google", "ann@gmail.com")}\""))
        val link = oauth("oauthLink", "discord") { dart.browser("ann@discord.example", recreate = true) }
        // Linking discord keeps google_oauth among the user's accounts.
        assertTrue(link, link.contains("\"type\":\"discord_oauth\"") && link.contains("google_oauth"))
        val subject = OAuthWalletEndpoints.subject("discord", "ann@discord.example")
        val unlink = dart.call("oauthUnlink", mapOf("provider" to "discord", "subject" to subject))
        // Unlinking by provider and subject removes only the discord account.
        assertTrue(unlink, unlink.startsWith("success") && !unlink.contains("discord_oauth") && unlink.contains("google_oauth"))
    }

    @Test
    fun oauthRedirectWithAnotherStateOrAClosedTabFailsTheFlow() {
        assertEquals(
            "error LOGIN_ERROR: state_code does not match the authorization request",
            oauth("oauthLogin", "google") { dart.browser("ann@gmail.com", state = "forged") },
        )
        // Closing the tab without choosing an account fails the flow as cancelled.
        assertEquals("error LOGIN_ERROR: OAuth flow cancelled by user", oauth("oauthLogin", "google") { dart.browser(null, closeTab = true) })
    }

    @Test
    fun siweJob() = walletJob("siwe")

    @Test
    fun siwsJob() = walletJob("siws")

    @Test
    fun walletLoginNeedsASignatureOfAFreshMessageByTheAddress() {
        val args = signedArgs("siwe")
        // Removing the signature key fails argument validation before any check against the
        // service.
        assertEquals("error INVALID_ARGUMENT: Message and signature are required", dart.call("siweLogin", args - "signature"))
        // A signature over the message plus a trailing space does not verify as the wallet's
        // signature over the actual message.
        val forged = args + ("signature" to TestWallets.ethereumSign(args["message"].toString() + " "))
        assertEquals("error LOGIN_ERROR: The signature is not ${TestWallets.ethereumAddress}'s", dart.call("siweLogin", forged))
        // After the failed attempt, the same message is rejected for its nonce, so every sign-in
        // needs a new message.
        assertEquals(
            "error LOGIN_ERROR: The message's nonce was not issued for ${TestWallets.ethereumAddress} or has expired",
            dart.call("siweLogin", args),
        )
    }

    companion object {
        /**
         * Started and set as the base URL before dart is first used.
         */
        val standIn = SignInServiceStandIn().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }

        /** One app start for the class: the SDK (and the context it starts the browser from) outlives each test. */
        val dart by lazy {
            // The print callback ignores output, and init sets logLevel to NONE.
            DartSide(null, 30_000, {}, standIn).also {
                val init = mapOf("appId" to "app-id", "appClientId" to "client-id", "logLevel" to "NONE", "shouldInitializeCustomAuth" to false)
                assertEquals("success \"Lanvira initialized successfully\"", it.call("initializeLanvira", init))
            }
        }
    }
}
