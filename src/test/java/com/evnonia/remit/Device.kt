package com.evnonia.remit

import android.Manifest
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.authenticator.StandInPasskeyProvider
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/**
 * The device around the app under Robolectric: its network, its passkey authenticator, and its storage across
 * app starts.
 */
object Device {
    private val app get() = RuntimeEnvironment.getApplication()
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!

    /** Installs the app (normal permissions are granted then) and the passkey authenticator; the device on line or not. */
    fun boot(online: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        installAuthenticator()
        System.getProperty(STORAGE)?.let { File(it).copyRecursively(app.dataDir, overwrite = true) }
        setOnline(online)
    }

    /**
     * The device has no framework credential service (Robolectric's answers nothing), so androidx.credentials
     * loads the provider a service's meta-data names: the passkey authenticator stand-in, installed here as
     * such a service. Robolectric resets both after each test.
     */
    fun installAuthenticator() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = StandInPasskeyProvider::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
        })
    }

    /** Turns the device's network on (a validated default network) or off, telling the registered callbacks. */
    fun setOnline(online: Boolean) {
        val shadow = shadowOf(connectivity)
        val lost = connectivity.activeNetwork
        shadow.setDefaultNetworkActive(online)
        val network = connectivity.activeNetwork
        if (online && network != null) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadow.setNetworkCapabilities(network, capabilities)
            shadow.networkCallbacks.forEach { it.onAvailable(network) }
        } else if (!online && lost != null) {
            shadow.networkCallbacks.forEach { it.onLost(lost) }
        }
    }

    /**
     * Ends this app process and runs [script] in a new one (a new JVM), with the app's storage kept and the
     * same service; returns what it printed once that process has ended.
     */
    fun restart(script: List<String>, online: Boolean, customToken: String?): List<String> {
        val storage = File.createTempFile("device", "").apply { delete() }
        listOf("files", "shared_prefs").map { File(app.dataDir, it) }.filter { it.exists() }
            .forEach { it.copyRecursively(File(storage, it.name)) }
        val rest = File.createTempFile("script", ".txt").apply { writeText(script.joinToString("\n")) }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = mutableListOf(java, "-cp", System.getProperty("java.class.path"),
            "-Drobolectric.usePreinstrumentedJars=false", "-D$STORAGE=$storage", "-Dscript=$rest",
            "-D$BASE_URL_PROPERTY=${System.getProperty(BASE_URL_PROPERTY)}")
        if (!online) command += "-D$OFFLINE=true"
        customToken?.let { command += "-DcustomToken=$it" }
        command += listOf("org.junit.runner.JUnitCore", Start::class.java.name)
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // JUnit's own lines are left out; the restarted app's lines are printed as they come.
        val printed = mutableListOf<String>()
        process.inputStream.bufferedReader().forEachLine { line ->
            if (!JUNIT.containsMatchIn(line)) println(line.removePrefix(".").also { printed += it })
        }
        check(process.waitFor() == 0) { "the restarted app failed" }
        return printed
    }

    const val STORAGE = "deviceStorage"
    const val OFFLINE = "offline"
    private val JUNIT = Regex("^(JUnit version|Time: |OK \\(|\\.?WARNING: |\\s*$)")
}
