/*
 * Starts the browser step of OAuth by opening LanviraRedirectActivity, which reads the
 * authorization URL from the "url" extra.
 */
package io.lanvira.sdk.oAuth

import android.content.Context
import android.content.Intent
import io.lanvira.auth.oAuth.OAuthHandler
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealOAuthHandler(private val context: Context) : OAuthHandler {

    override fun launchCustomTab(authUrl: String) {
        val intent = Intent(context, LanviraRedirectActivity::class.java).apply {
            // startActivity from a non-Activity context, such as the application, requires this
            // flag.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("url", authUrl)
        }

        context.startActivity(intent)
    }
}
