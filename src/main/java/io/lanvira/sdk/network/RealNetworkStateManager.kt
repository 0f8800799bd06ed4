/*
 * Tracks the device's connectivity and publishes it as a NetworkState flow. On construction, if
 * ACCESS_NETWORK_STATE is granted, it reads the active network's capabilities to get an initial
 * state. It then registers a default-network callback that feeds later changes into the same
 * updateState path. Every change is written both to a plain field, read by current, and to a
 * StateFlow that callers observe; logging runs unless the level is NONE.
 */
package io.lanvira.sdk.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkState
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.isConfirmedConnected
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.reduce

class RealNetworkStateManager(
    private val context: Context,
    private val logLevel: LanviraLogLevel,
) : NetworkStateManager {

    /**
     * Starts as Unknown and stays Unknown when the permission is missing or a SecurityException is
     * thrown during setup.
     */
    private var _networkState = MutableStateFlow<NetworkState>(NetworkState.Unknown)
    private var _current: NetworkState = NetworkState.Unknown
    private var connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Callbacks map straight to states: onAvailable sets Connected without checking validation,
     * while onLost and onUnavailable set Disconnected.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            printLog {
                Log.v("Lanvira", "Network onAvailable")
            }
            updateState(NetworkState.Connected)
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            printLog {
                Log.v("Lanvira", "Network onLost")
            }
            updateState(NetworkState.Disconnected)
        }

        override fun onUnavailable() {
            super.onUnavailable()

            printLog {
                Log.v("Lanvira", "Network onUnavailable")
            }
            updateState(NetworkState.Disconnected)
        }
    }

    init {
        try {
            if (hasAccessNetworkStatePermission()) {
                setupConnectivity()
            } else {
                printLog {
                    Log.i(
                        "Lanvira",
                        "Please add the android.permission.ACCESS_NETWORK_STATE permission to your AndroidManifest to allow Lanvira to determine the device's network state."
                    )
                }
            }
        } catch (e: SecurityException) {
            printLog {
                Log.e("Lanvira", "NetworkStateManager threw Security exception. ${e.message}")
            }
        }
    }

    override fun observeNetworkChanges(): Flow<NetworkState> = _networkState.asSharedFlow()
    /**
     * Never completes: reduce keeps collecting the StateFlow, taking its current value as the
     * first accumulator. It emits Unit each time a state that is not confirmed connected is
     * followed by one that is, for example Disconnected then Connected.
     */
    override fun observeNetworkRestored(): Flow<Unit> = flow {
        _networkState.reduce { prev, next ->
            if (!prev.isConfirmedConnected() && next.isConfirmedConnected()) {
                emit(Unit)
            }
            next
        }
    }

    override val current: NetworkState
        get() = _current

    /**
     * The initial state is set before the callback is registered; having no active network, or no
     * capabilities for it, counts as Disconnected.
     */
    private fun setupConnectivity() {
        // Set initial value
        connectivityManager.activeNetwork?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let {
                updateState(it)
            } ?: run {
                updateState(NetworkState.Disconnected)
            }
        } ?: run {
            updateState(NetworkState.Disconnected)
        }

        printLog {
            Log.v("Lanvira", "Initial network state: ${_networkState.value}")
        }

        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun updateState(capabilities: NetworkCapabilities?) {
        capabilities?.let {
            // Only a validated network counts as Connected, so a network that exists but has not
            // passed validation is reported as Disconnected.
            if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                updateState(NetworkState.Connected)
            } else {
                updateState(NetworkState.Disconnected)
            }
        } ?: run {
            updateState(NetworkState.Disconnected)
        }
    }

    private fun updateState(newState: NetworkState) {
        // Repeated states are dropped, so observers and logs see only real transitions.
        if (newState != _networkState.value) {
            printLog {
                Log.v("Lanvira", "Device network has changed from: ${_networkState.value} to $newState.")
            }

            // _current is set before the flow value, so a collector that reads current on a new
            // emission already sees the new state.
            _current = newState

            printLog {
                Log.v("Lanvira", "Updating current network state: ${_current}.")
            }


            _networkState.value = newState
        }
    }

    private fun printLog(log: () -> Unit) {
        when (logLevel) {
            LanviraLogLevel.NONE -> {
                // no-op
            }
            else -> log()
        }
    }

    private fun hasAccessNetworkStatePermission(): Boolean {
        return context.checkSelfPermission(
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
