/*
 * Runs NetworkManager against a Robolectric network marked as VPN and a loopback HTTP endpoint
 * that answers with a JSON ip field, then checks the status it reports. The external address must
 * be the endpoint's value. The local address must be the first non-loopback IPv4 address the JVM
 * lists. The listener's last update must equal the final status.
 */
package io.galvotro.iptvbuddy.viewer.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.galvotro.iptvbuddy.viewer.awaitUntil
import io.galvotro.iptvbuddy.viewer.localServer
import io.galvotro.iptvbuddy.viewer.respond
import io.galvotro.iptvbuddy.viewer.url
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    @Test
    fun reportsVpnTheLocalIpv4AddressAndTheExternalAddressFromItsEndpoint() {
        val app = RuntimeEnvironment.getApplication()
        val endpoint = localServer { it.respond(200, """{"ip":"198.51.100.7"}""".toByteArray(), "application/json") }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Marks the active network's capabilities as VPN before the manager starts.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        val manager = NetworkManager(app, endpoint.url("/ip"))
        val seen = mutableListOf<NetworkStatus>()
        manager.addListener({ seen += it }, notifyImmediately = false)
        try {
            manager.start()
            awaitUntil("external address") { manager.currentStatus.externalIp == "198.51.100.7" }
        } finally {
            // Runs in finally, so the manager and the server stop even when the wait times out.
            manager.stop()
            endpoint.stop(0)
        }
        assertTrue(manager.currentStatus.vpnActive)
        // Expected address: the first IPv4 address on an up, non-loopback interface, in the order
        // the JVM lists them.
        val localIpv4 = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
        assertEquals(localIpv4, manager.currentStatus.localIp)
        assertEquals(manager.currentStatus, seen.last())
    }
}
