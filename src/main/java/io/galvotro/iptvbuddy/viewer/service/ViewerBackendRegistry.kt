/*
 * Process-wide singleton holding three observable state values. Writers call the update methods,
 * readers collect the read-only StateFlows, and reset restores every value to its initial default.
 */
package io.galvotro.iptvbuddy.viewer.service

import io.galvotro.iptvbuddy.viewer.network.NetworkStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global state registry for viewer backend services.
 * Provides observable flows for network status, server status, and kill switch state.
 */
object ViewerBackendRegistry {
    /**
     * Mutable flows stay private, so state changes only through this object's methods.
     */
    private val _networkStatus = MutableStateFlow(NetworkStatus(false, null, null))
    val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()

    private val _serverStatus = MutableStateFlow(ServerStatus(false, false))
    val serverStatus: StateFlow<ServerStatus> = _serverStatus.asStateFlow()

    private val _killSwitchActive = MutableStateFlow(false)
    val killSwitchActive: StateFlow<Boolean> = _killSwitchActive.asStateFlow()

    fun updateNetworkStatus(status: NetworkStatus) {
        _networkStatus.value = status
    }

    /**
     * Replaces both flags with one new ServerStatus, so collectors never see a half-updated pair.
     */
    fun updateServerStatus(httpRunning: Boolean, websocketRunning: Boolean) {
        _serverStatus.value = ServerStatus(httpRunning, websocketRunning)
    }

    fun updateKillSwitch(active: Boolean) {
        _killSwitchActive.value = active
    }

    /**
     * Matches the field initializers; StateFlow skips emitting values equal to the current one.
     */
    fun reset() {
        _networkStatus.value = NetworkStatus(false, null, null)
        _serverStatus.value = ServerStatus(false, false)
        _killSwitchActive.value = false
    }
}
