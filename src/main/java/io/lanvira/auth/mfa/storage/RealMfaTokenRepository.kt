/*
 * Keeps one MFA token string under a single key in the auth-session preferences DataStore. Save
 * and delete edit that key, and retrieve reads the current snapshot. Delete also tries to ask an
 * initialized WebView to clear MFA for the authenticated user. The WebView handler and auth
 * manager are resolved lazily, only when delete runs.
 */
package io.lanvira.auth.mfa.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.di.KmpAppScope
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.WebViewHandler

import kotlinx.coroutines.flow.first

import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
internal class RealMfaTokenRepository(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
    private val lazyWebViewHandler: Lazy<WebViewHandler>,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : MfaTokenRepository {
    private val dataStore: DataStore<Preferences> = authSessionDataStoreHolder.dataStore
    private val mfaTokenKey = stringPreferencesKey("mfaTokenV1")

    override suspend fun saveMfaToken(mfaToken: String) {
        dataStore.edit { prefs -> prefs[mfaTokenKey] = mfaToken }
    }

    override suspend fun retrieveMfaToken(): String? {
        // first() takes the current preferences snapshot, so this is null when no token has been
        // saved or after a delete.
        return dataStore.data.first()[mfaTokenKey]
    }

    override suspend fun deleteMfaToken() {
        dataStore.edit { prefs -> prefs.remove(mfaTokenKey) }
        // The key is removed before this try, so local deletion completes even if the WebView
        // cleanup below throws.
        try {
            val webViewHandler = lazyWebViewHandler.value
            if (!webViewHandler.isWebViewInitialized()) return
            val authManager = lazyInternalAuthManager.value
            // The fallback lambda yields null, and a null id skips the clearMfa call.
            val userId = authManager.authenticatedOrDefault({ session -> session.user.id }, { null })
            if (userId != null) {
                webViewHandler.clearMfa(ClearMfaRequestData(userId))
            }
        } catch (_: Exception) {
            // Best-effort WebView cleanup; failures are ignored
        }
    }
}
