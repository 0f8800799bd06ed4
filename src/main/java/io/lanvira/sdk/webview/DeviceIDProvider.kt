package io.lanvira.sdk.webview

import android.content.Context
import io.lanvira.logging.LanviraLogger
import java.util.UUID

/**
 * Gives this installation a stable id for its embedded wallets: created once, then read back from
 * the app's private preferences.
 */
internal class DeviceIDProvider(
    private val context: Context,
    private val logger: LanviraLogger,
) {
    fun getEmbeddedWalletDeviceId(): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.getString(DEVICE_ID_KEY, null)?.let { return it }

        val deviceId = UUID.randomUUID().toString()
        preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply()
        logger.internal("Created embedded wallet device id.")
        return deviceId
    }

    private companion object {
        const val PREFERENCES_NAME = "io.lanvira.sdk.webview"
        const val DEVICE_ID_KEY = "embedded_wallet_device_id"
    }
}
