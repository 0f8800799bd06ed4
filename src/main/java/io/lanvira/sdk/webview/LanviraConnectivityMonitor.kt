package io.lanvira.sdk.webview

import io.lanvira.network.NetworkStateManager
import io.lanvira.network.isConfirmedDisconnected
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Told when the device loses its network connection.
 */
internal interface LanviraConnectivityMonitorDelegate {
    suspend fun disconnectWebView()
}

/**
 * Watches the network state of [networkStateManager] and, on a confirmed disconnect, tells every
 * delegate added at that moment. A delegate may remove itself while being told.
 */
internal class LanviraConnectivityMonitor(
    networkStateManager: NetworkStateManager,
    scope: CoroutineScope,
) {
    private val delegates = CopyOnWriteArraySet<LanviraConnectivityMonitorDelegate>()

    init {
        scope.launch {
            networkStateManager.observeNetworkChanges().collect { state ->
                if (state.isConfirmedDisconnected()) {
                    delegates.forEach { it.disconnectWebView() }
                }
            }
        }
    }

    fun addDelegate(delegate: LanviraConnectivityMonitorDelegate) {
        delegates.add(delegate)
    }

    fun removeDelegate(delegate: LanviraConnectivityMonitorDelegate) {
        delegates.remove(delegate)
    }
}
