package io.lanvira.sdk.oAuth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.oAuth.OAuthDataManager

internal class LanviraRedirectActivity : ComponentActivity() {

    /**
     * Set by the first result only; both a redirect and the launcher callback can arrive for one
     * flow, and later ones are ignored.
     */
    private var isOAuthCompleted = false
    private lateinit var customTabLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register the ActivityResultLauncher
        customTabLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // When Chrome tab closes without redirect, launcher callback fires
            window.decorView.post {
                // Posting defers this check, so a redirect delivered in the same pass sets the
                // flag first and is not reported as a cancellation.
                if (!isOAuthCompleted && !isFinishing) {
                    Log.d(TAG, "Chrome tab closed by user without completing OAuth")
                    handleCustomTabResult(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
                }
            }
        }

        val oauthUrl = intent.getStringExtra("url")

        // With no URL extra, no tab is opened; a failure is reported and the activity finishes.
        if (oauthUrl == null) {
            handleCustomTabResult(Result.failure(AuthenticationException("OAuth URL not provided")))
            return
        }

        // A recreated activity's tab is still open, and its result comes back to the launcher.
        if (savedInstanceState != null) return

        // Launch Chrome Custom Tab for OAuth flow
        launchCustomTab(oauthUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Cancellation is handled by the launcher callback

        // Extract the OAuth redirect URL from the intent
        val redirectUrl = intent.data
        // An intent without data is ignored, so the flow stays open until a redirect or the tab
        // closing.
        if (redirectUrl != null) {
            Log.d(TAG, "Received OAuth redirect: $redirectUrl")
            handleCustomTabResult(Result.success(redirectUrl.toString()))
        }
    }

    /**
     * The result goes through unchanged: success carries the redirect URL string and failure
     * carries the exception. Reported at most once, then the activity finishes.
     */
    private fun handleCustomTabResult(result: Result<String>) {
        if (!isOAuthCompleted) {
            isOAuthCompleted = true
            // Always notify the OAuthDataManager about the result
            OAuthDataManager.handleCustomTabResult(result)

            // Close the activity
            finish()
        }
    }

    private fun launchCustomTab(oauthUrl: String) {
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()

            customTabsIntent.intent.data = Uri.parse(oauthUrl)

            // Use registerForActivityResult pattern
            customTabLauncher.launch(customTabsIntent.intent)
            Log.d(TAG, "Chrome Custom Tab launched with registerForActivityResult")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Chrome Custom Tab", e)
            // A launch error ends the flow at once, since no tab exists whose closing could report
            // it.
            handleCustomTabResult(Result.failure(e))
        }
    }

    companion object {
        private const val TAG = "LanviraRedirectActivity"
    }
}
