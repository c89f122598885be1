/*
 * Tracks the device's default network and publishes a NetworkStatus with the VPN state, the first
 * usable IPv4 address and a public IP fetched over HTTP. start registers a default-network
 * callback, and each of its events launches coroutines on an internal scope. One kind of coroutine
 * is a quick VPN-only update; the other is a full refresh serialised by a mutex. Every change goes
 * through emitIfChanged, which stamps the time, emits to the StateFlow and then calls the
 * registered listeners. stop unregisters the callback, cancels pending work and replaces the scope
 * so that start can run again.
 */
package io.galvotro.iptvbuddy.viewer.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Monitors connectivity changes and exposes the device's current network details.
 */
class NetworkManager(
    context: Context,
    private val externalIpEndpoint: String = DEFAULT_EXTERNAL_IP_ENDPOINT,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    companion object {
        private const val TAG = "NetworkManager"
        // A JVM setting can point the lookup elsewhere (blank turns it off), so hosted runs and
        // tests stay on this machine.
        private val DEFAULT_EXTERNAL_IP_ENDPOINT =
            System.getProperty("io.galvotro.iptvbuddy.viewer.externalIpEndpoint", "https://api.ipify.org?format=json")
        /**
         * The connect and read limits apply separately, so a stalled lookup can take about 20
         * seconds before it gives up.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 10_000
    }

    private val appContext = context.applicationContext
    /**
     * The safe cast yields null when the service is missing. In that case start logs and stays
     * stopped, and every VPN check returns false.
     */
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val networkRequest: NetworkRequest = NetworkRequest.Builder().build()
    /**
     * Guards start and stop so that each takes effect once per cycle, even when called
     * concurrently.
     */
    private val started = AtomicBoolean(false)
    /**
     * This is a var because a cancelled scope cannot launch again, so stop swaps in a fresh one.
     */
    private var scope: CoroutineScope = newScope()

    /**
     * Only updateStatus takes this lock. VPN-only updates launched by updateVpnState run outside
     * it.
     */
    private val statusMutex = Mutex()

    /**
     * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners.
     * Adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<NetworkStatusListener>()

    private val _status = MutableStateFlow(
        NetworkStatus(
            vpnActive = false,
            localIp = null,
            externalIp = null
        )
    )
    val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    /**
     * These run on a system callback thread, so each one only launches coroutines and returns.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateVpnState(resolveVpnState(network))
            scheduleRefresh(force = true)
        }

        override fun onLost(network: Network) {
            // Clears the VPN flag at once. The refresh that follows re-reads whatever network is
            // now active.
            updateVpnState(vpnActive = false)
            scheduleRefresh(force = true)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            updateVpnState(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            // Capability changes can be frequent, so this refresh is not forced. The public IP is
            // refetched only if the VPN flag or local IP changed or no public IP is known.
            scheduleRefresh(force = false)
        }
    }

    fun start() {
        if (!started.compareAndSet(false, true)) return
        val manager = connectivityManager
        if (manager == null) {
            Log.w(TAG, "ConnectivityManager not available; network monitoring disabled")
            // Resets the flag so that a later start can retry.
            started.set(false)
            return
        }
        try {
            manager.registerDefaultNetworkCallback(networkCallback)
        } catch (throwable: Throwable) {
            Log.e(TAG, "Unable to register network callback", throwable)
            started.set(false)
            return
        }
        // Forces an initial lookup, so status fills in even before the callback reports anything.
        scheduleRefresh(force = true)
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        val manager = connectivityManager
        if (manager != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback)
            } catch (throwable: Throwable) {
                Log.w(TAG, "Error unregistering network callback", throwable)
            }
        }
        scope.cancel()
        // A fresh scope is needed because the old one is cancelled and would ignore new launches.
        scope = newScope()
    }

    /**
     * Provide an imperative callback for consumers that cannot easily collect from [status].
     */
    fun addListener(listener: NetworkStatusListener, notifyImmediately: Boolean = true) {
        listeners.add(listener)
        if (notifyImmediately) {
            // Runs on the caller's thread without the try/catch that notifyListeners uses, so an
            // exception here reaches the caller.
            listener.onStatusChanged(_status.value)
        }
    }

    fun removeListener(listener: NetworkStatusListener) {
        listeners.remove(listener)
    }

    private fun scheduleRefresh(force: Boolean) {
        scope.launch {
            updateStatus(force)
        }
    }

    private fun updateVpnState(vpnActive: Boolean) {
        scope.launch {
            emitImmediateVpnState(vpnActive)
        }
    }

    private suspend fun updateStatus(forceNetworkRefresh: Boolean) {
        // The mutex serialises whole refreshes, including the network fetch and the emissions, so
        // a refresh reads the status that the one before it emitted.
        statusMutex.withLock {
            val vpnActive = isVpnActive()
            val localIp = resolveLocalIp()
            val previous = _status.value
            val shouldFetchExternalIp = forceNetworkRefresh ||
                previous.externalIp.isNullOrBlank() ||
                previous.vpnActive != vpnActive ||
                previous.localIp != localIp
            // Keeps the old public IP so that the VPN flag and local IP are published before the
            // slow HTTP lookup.
            val provisional = NetworkStatus(
                vpnActive = vpnActive,
                localIp = localIp,
                externalIp = previous.externalIp,
                lastUpdatedAtMillis = previous.lastUpdatedAtMillis
            )
            emitIfChanged(provisional)
            if (shouldFetchExternalIp) {
                val externalIp = fetchExternalIp()
                // A failed fetch returns null and replaces the old public IP. The next refresh,
                // forced or not, then retries because externalIp is blank.
                emitIfChanged(provisional.copy(externalIp = externalIp, lastUpdatedAtMillis = previous.lastUpdatedAtMillis))
            }
        }
    }

    private suspend fun emitImmediateVpnState(vpnActive: Boolean) {
        val current = _status.value
        val proposed = current.copy(vpnActive = vpnActive)
        emitIfChanged(proposed)
    }

    private suspend fun emitIfChanged(proposed: NetworkStatus) {
        val current = _status.value
        // When contentEquals reports a match, nothing is emitted and no listener is called, so
        // repeated callbacks carrying the same data stay silent.
        if (current.contentEquals(proposed)) {
            return
        }
        // The timestamp is set here, replacing whatever value the caller carried.
        val updated = proposed.copy(lastUpdatedAtMillis = System.currentTimeMillis())
        _status.emit(updated)
        notifyListeners(updated)
    }

    private fun notifyListeners(status: NetworkStatus) {
        // An exception from one listener is logged and does not stop the others from being called.
        listeners.forEach { listener ->
            try {
                listener.onStatusChanged(status)
            } catch (throwable: Throwable) {
                Log.w(TAG, "Listener threw while handling network status update", throwable)
            }
        }
    }

    private fun resolveVpnState(network: Network): Boolean {
        val manager = connectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun isVpnActive(): Boolean {
        val manager = connectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Returns the first IPv4 address on the first up, non-loopback interface, in enumeration
     * order. IPv6 addresses are skipped, and it returns null if no interface qualifies or
     * enumeration throws.
     */
    private fun resolveLocalIp(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (networkInterface in Collections.list(interfaces)) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val addresses = networkInterface.inetAddresses
                for (address in Collections.list(addresses)) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
            null
        } catch (throwable: Exception) {
            Log.d(TAG, "Unable to resolve local IP address", throwable)
            null
        }
    }

    private suspend fun fetchExternalIp(): String? {
        // A blank endpoint turns the lookup off, so externalIp stays null.
        if (externalIpEndpoint.isBlank()) {
            return null
        }
        // The blocking HTTP call runs on the injected dispatcher, keeping it off the scope's
        // Default threads.
        return withContext(dispatcher) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(externalIpEndpoint)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                }
                val code = connection.responseCode
                // Any status other than 200, including redirects, yields null.
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "External IP request failed with HTTP $code")
                    return@withContext null
                }
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    val json = JSONObject(reader.readText())
                    // Expects a JSON object with an "ip" field. optString returns an empty string
                    // for a missing field, and ifBlank turns that into null.
                    return@withContext json.optString("ip").ifBlank { null }
                }
            } catch (throwable: Exception) {
                Log.e(TAG, "Failed to fetch external IP", throwable)
                return@withContext null
            } finally {
                // Runs on success, failure and early return alike, releasing the connection.
                connection?.disconnect()
            }
        }
    }

    /**
     * Lightweight callback for classes that cannot collect the state flow directly.
     */
    fun interface NetworkStatusListener {
        fun onStatusChanged(status: NetworkStatus)
    }

    /**
     * A snapshot of the latest status, for callers that only need to read it once.
     */
    val currentStatus: NetworkStatus get() = status.value

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest of the scope's work.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
