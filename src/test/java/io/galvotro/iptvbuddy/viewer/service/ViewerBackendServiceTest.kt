/*
 * Drives the backend service end to end under Robolectric. Each test creates the service, waits
 * until the HTTP server on 8080 and the WebSocket server on 8081 both run, and connects a
 * ControlClient. It then sends remote-control JSON and checks broadcasts, started activities,
 * stored data and HTTP answers. Commands travel over a real socket and are handled asynchronously,
 * so results are polled, or a later command's effect shows that the earlier ones were handled. The
 * proxy tests call the HTTP server directly with the JDK client.
 */
package io.galvotro.iptvbuddy.viewer.service

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.galvotro.iptvbuddy.viewer.AppIntents
import io.galvotro.iptvbuddy.viewer.ControlClient
import io.galvotro.iptvbuddy.viewer.awaitUntil
import io.galvotro.iptvbuddy.viewer.localServer
import io.galvotro.iptvbuddy.viewer.playlist.PlaylistHandler
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Playlist
import io.galvotro.iptvbuddy.viewer.profile.ProfileHandler
import io.galvotro.iptvbuddy.viewer.respond
import io.galvotro.iptvbuddy.viewer.settings.PreferenceStore
import io.galvotro.iptvbuddy.viewer.url
import io.galvotro.iptvbuddy.viewer.view.PlayerActivity
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ViewerBackendServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = HttpClient.newHttpClient()
    /**
     * One test replaces both inside its body, so stopService always tears down the current ones.
     */
    private lateinit var controller: ServiceController<ViewerBackendService>
    private lateinit var client: ControlClient

    @Before
    fun startService() {
        controller = Robolectric.buildService(ViewerBackendService::class.java).create()
        awaitUntil("servers running") { ViewerBackendRegistry.serverStatus.value == ServerStatus(true, true) }
        // ControlClient connects in its constructor, so it is made only after the wait shows the
        // WebSocket server running.
        client = ControlClient()
    }

    @After
    fun stopService() {
        client.close()
        controller.destroy()
    }

    /**
     * Broadcasts Robolectric recorded for the app, filtered to one action.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    /**
     * Removes the intent it returns, so a second call sees only later starts;
     * peekNextStartedActivity leaves it in place.
     */
    private fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * A complete credentials command: URL, username and password.
     */
    private val credentials =
        """{"action":"credentials","payload":{"url":"http://iptv.test:8000/","username":"user","password":"secret"}}"""

    @Test
    fun runsBothServersWithItsNotificationUntilDestroyed() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The channel and the foreground notification exist as soon as create returns.
        assertNotNull(notifications.getNotificationChannel("viewer_backend_service"))
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        val status = broadcasts(AppIntents.ACTION_SERVER_STATUS_CHANGED).last()
        assertTrue(status.getBooleanExtra(AppIntents.EXTRA_HTTP_RUNNING, false))
        assertTrue(status.getBooleanExtra(AppIntents.EXTRA_WEBSOCKET_RUNNING, false))

        client.close()
        controller.destroy()
        assertEquals(ServerStatus(false, false), ViewerBackendRegistry.serverStatus.value)
        // A refused connection on both ports shows the sockets really closed, not just that the
        // status changed.
        listOf(8080, 8081).forEach { port ->
            assertTrue(runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException)
        }
        // Created again so stopService has a live service and client to close.
        controller = Robolectric.buildService(ViewerBackendService::class.java).create()
        awaitUntil("servers running again") { ViewerBackendRegistry.serverStatus.value.httpRunning }
        client = ControlClient()
    }

    @Test
    fun sendsNetworkInfoOnConnectAndWhenTheNetworkChanges() {
        // The first message after connecting is a network snapshot.
        val first = Json.parseToJsonElement(client.nextMessage()).jsonObject
        assertEquals("NETWORK_INFO", first["type"]!!.jsonPrimitive.content)
        val payload = first["payload"]!!.jsonObject
        assertFalse(payload["usesVpn"]!!.jsonPrimitive.boolean)
        assertEquals(1, payload["versionCode"]!!.jsonPrimitive.int)
        assertTrue(payload["externalAddress"]!!.jsonPrimitive.content.isNotBlank())

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        connectivity.setNetworkCapabilities(network, vpn)
        // Each registered network callback is called directly with the VPN capabilities, as a real
        // network change would do.
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, vpn) }

        // An earlier snapshot may still be on its way; the VPN one must follow it.
        while (!Json.parseToJsonElement(client.nextMessage()).jsonObject["payload"]!!
                .jsonObject["usesVpn"]!!.jsonPrimitive.boolean) Unit
        assertTrue(ViewerBackendRegistry.networkStatus.value.vpnActive)
    }

    @Test
    fun storesCredentialsAndIgnoresIncompleteOnesBadJsonAndUnknownActions() {
        client.send(credentials)
        awaitUntil("profile stored") { ProfileHandler.getProfile(app) != null }
        // A blank username makes this command incomplete, so it must not replace the stored
        // profile.
        client.send("""{"action":"credentials","payload":{"url":"http://other.test","username":" ","password":"x"}}""")
        client.send("not json")
        client.send("""{"action":"rewind","payload":{}}""")
        client.send("""{"action":"stop"}""")
        // The stop command goes last, and its broadcast is awaited as the sign that the ignored
        // commands before it were handled.
        awaitUntil("stop after the ignored commands") { broadcasts(AppIntents.ACTION_STOP_PLAYER).isNotEmpty() }

        // Still the first credentials, with the URL kept as sent, trailing slash included.
        val profile = ProfileHandler.getProfile(app)!!
        assertEquals("http://iptv.test:8000/", profile.serverUrl)
        assertEquals("user", profile.username)
        assertEquals("secret", profile.password)
    }

    @Test
    fun storesPlaylistsAndReadsThemBackAfterARestart() {
        // Two playlists, one with a stream and a related stream in snake_case keys and one with
        // only an id and a name, so the count of 2 includes a playlist without streams.
        client.send(
            """{"action":"playlists","payload":{"playlists":[
              {"uuid":"p1","name":"News","streams":[{"stream":{"stream_id":"7","name":"World","stream_type":"LIVE",
                "related_streams":[{"stream_id":"8","name":"World HD"}]}}]},
              {"uuid":"p2","name":"Films"}]}}"""
        )
        awaitUntil("playlists broadcast") { broadcasts(AppIntents.ACTION_PLAYLISTS_UPDATED).isNotEmpty() }
        assertEquals(2, broadcasts(AppIntents.ACTION_PLAYLISTS_UPDATED).last().getIntExtra(AppIntents.EXTRA_PLAYLIST_COUNT, 0))
        assertEquals(2, PlaylistHandler.getInstance(app).playlists.value.size)
        // The broadcast can come before the file exists, so the file is awaited before the handler
        // is shut down.
        awaitUntil("playlists.json written") { File(app.filesDir, "playlists.json").exists() }

        // The next getInstance is a new handler that must load the list from playlists.json.
        PlaylistHandler.shutdown()
        val reloaded = PlaylistHandler.getInstance(app)
        awaitUntil("playlists read back") { reloaded.playlists.value.size == 2 }
        val stream = reloaded.playlists.value.first().streams.single().stream!!
        assertEquals("7", stream.streamId)
        assertEquals("World HD", stream.relatedStreams.single().name)

        // A list stored while the file is still being read at start is newer, and stays.
        listOf("p3", "p4", "p5").forEach { id ->
            PlaylistHandler.shutdown()
            // Each round checks that the file holds the new id and that memory holds exactly that
            // one playlist.
            val restarted = PlaylistHandler.getInstance(app).apply { store(listOf(Playlist(id = id))) }
            awaitUntil("$id written") { File(app.filesDir, "playlists.json").readText().contains(id) }
            assertEquals(listOf(id), restarted.playlists.value.map { it.id })
        }
    }

    @Test
    fun playStartsThePlayerWithTheBuiltUrlOnlyWithStreamIdAndProfile() {
        // Sent before any credentials, so with no profile no player may start.
        client.send("""{"action":"play","payload":{"streamId":"42"}}""")
        client.send(credentials)
        // No streamId: also ignored.
        client.send("""{"action":"play","payload":{"name":"No id"}}""")
        // The padded id is trimmed and VOD gives the movie path, so the URL ends in
        // movie/user/secret/42.mkv; the extension is lower-cased in the URL but passed on as sent
        // in its extra.
        client.send("""{"action":"play","payload":{"streamId":" 42 ","streamType":"VOD","name":"Film","extension":"MKV"}}""")
        awaitUntil("player started") { shadowOf(app).peekNextStartedActivity() != null }

        val intent = nextStartedActivity()!!
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("http://iptv.test:8000/movie/user/secret/42.mkv", intent.getStringExtra(AppIntents.EXTRA_URL))
        assertEquals("42", intent.getStringExtra(AppIntents.EXTRA_STREAM_ID))
        assertEquals("VOD", intent.getStringExtra(AppIntents.EXTRA_STREAM_TYPE))
        assertEquals("Film", intent.getStringExtra(AppIntents.EXTRA_STREAM_NAME))
        assertEquals("MKV", intent.getStringExtra(AppIntents.EXTRA_STREAM_EXTENSION))
        // Only the last play command started an activity.
        assertNull(nextStartedActivity())
    }

    @Test
    fun killSwitchWithoutVpnIsSavedStopsPlaybackAndRefusesPlay() {
        client.send(credentials)
        // Turned on while the test network has no VPN.
        client.send("""{"action":"vpn_kill_switch","payload":{"value":true}}""")
        awaitUntil("kill switch broadcast") { broadcasts(AppIntents.ACTION_KILL_SWITCH_CHANGED).isNotEmpty() }
        assertTrue(broadcasts(AppIntents.ACTION_KILL_SWITCH_CHANGED).last().getBooleanExtra(AppIntents.EXTRA_KILL_SWITCH_ACTIVE, false))
        assertTrue(PreferenceStore.isKillSwitchActive(app))
        assertTrue(ViewerBackendRegistry.killSwitchActive.value)
        // Exactly one stop broadcast, for any player that may be running.
        assertEquals(1, broadcasts(AppIntents.ACTION_STOP_PLAYER).size)

        // Refused, since the kill switch is on and there is no VPN.
        client.send("""{"action":"play","payload":{"streamId":"42"}}""")
        // Waiting for the saved preference to clear shows this command was handled, and so was the
        // play command sent before it.
        client.send("""{"action":"vpn_kill_switch","payload":{"value":false}}""")
        awaitUntil("kill switch off") { !PreferenceStore.isKillSwitchActive(app) }
        assertNull(nextStartedActivity())
    }

    @Test
    fun updateDownloadsTheApkAndOpensTheInstallerOnlyOnSuccess() {
        // Served as the package body; the saved file must match these bytes exactly.
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
        var requests = 0
        // Counts requests and serves the bytes only for /app.apk; any other path gets 404.
        val source = localServer { exchange ->
            requests++
            if (exchange.requestURI.path == "/app.apk") exchange.respond(200, apk) else exchange.respond(404, ByteArray(0))
        }
        try {
            client.send("""{"action":"update","payload":{"url":"${source.url("/missing.apk")}"}}""")
            awaitUntil("failed download requested") { requests == 1 }
            client.send("""{"action":"update","payload":{"url":"${source.url("/app.apk")}"}}""")
            awaitUntil("installer started") { shadowOf(app).peekNextStartedActivity() != null }
        } finally {
            source.stop(0)
        }
        val install = nextStartedActivity()!!
        // The installer opens a content URI from the app's file provider, with the package MIME
        // type.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("io.galvotro.iptvbuddy.viewer.fileprovider", install.data!!.authority)
        assertTrue(File(app.cacheDir, "update.apk").readBytes().contentEquals(apk))
        // Exactly one installer start, so the failed download started none.
        assertNull(nextStartedActivity())
    }

    /**
     * POSTs a JSON proxy request to the HTTP server on 8080, with an Origin header only when one
     * is given.
     */
    private fun proxy(body: String, origin: String? = null): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:8080/proxy"))
            .header("Content-Type", "application/json")
            .apply { origin?.let { header("Origin", it) } }
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    @Test
    fun proxyForwardsMethodHeadersAndBodyAndReturnsTheUpstreamAnswer() {
        val upstream = localServer { exchange ->
            val answer = "${exchange.requestMethod}:${exchange.requestHeaders.getFirst("X-Test")}:" +
                exchange.requestBody.readBytes().decodeToString()
            exchange.responseHeaders.add("X-Upstream", "yes")
            exchange.respond(201, answer.toByteArray(), "text/csv")
        }
        try {
            // The method is sent lower-case; the echo PUT:1:hi shows that the upper-cased method,
            // the header and the body all reached the upstream.
            val response = proxy("""{"url":"${upstream.url("/echo")}","method":"put","headers":{"X-Test":"1"},"body":"hi"}""")
            assertEquals(201, response.statusCode())
            assertEquals("PUT:1:hi", response.body())
            // The upstream's status, extra header and content type come back to the caller.
            assertEquals("yes", response.headers().firstValue("X-Upstream").orElse(null))
            assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"))
        } finally {
            upstream.stop(0)
        }
    }

    @Test
    fun proxyRejectsBadRequestsAndReportsAnUnreachableUpstream() {
        // Each is answered 400: a non-HTTP scheme, a host that cannot be parsed, a method outside
        // those accepted, a missing URL and a body that is not JSON.
        assertEquals(400, proxy("""{"url":"ftp://127.0.0.1/file","method":"GET"}""").statusCode())
        assertEquals(400, proxy("""{"url":"http://bad host/","method":"GET"}""").statusCode())
        assertEquals(400, proxy("""{"url":"http://127.0.0.1/","method":"TRACE"}""").statusCode())
        assertEquals(400, proxy("""{"method":"GET"}""").statusCode())
        assertEquals(400, proxy("not json").statusCode())
        // Nothing listens on loopback port 1, so the upstream cannot be reached and the proxy
        // answers 502.
        assertEquals(502, proxy("""{"url":"http://127.0.0.1:1/","method":"GET"}""").statusCode())
        // No web origin is allowed by default, so a page in the device's browser cannot use it.
        assertEquals(403, proxy("""{"url":"http://127.0.0.1:8080/health","method":"GET"}""", "http://page.test").statusCode())

        val health = http.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:8080/health")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200 to "OK", health.statusCode() to health.body())
        // A preflight OPTIONS request with no Origin header is answered 200.
        val options = http.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:8080/proxy"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, options.statusCode())
    }
}
