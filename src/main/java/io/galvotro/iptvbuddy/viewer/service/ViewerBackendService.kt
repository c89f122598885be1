/*
 * Runs as a foreground service that starts an embedded HTTP proxy and a WebSocket control server,
 * and acts on the commands those servers deliver to it through the ControlMessageHandler
 * callbacks. It listens to NetworkManager for VPN changes and uses them to enforce a kill switch
 * that blocks playback and updates while the VPN is down. It reports its state both through
 * package-scoped broadcasts and through ViewerBackendRegistry. onCreate must create the
 * notification channel, enter the foreground and build the managers before the servers start, and
 * onDestroy tears these down again. The volatile profile and kill-switch fields are shared between
 * command coroutines and network callbacks.
 */
package io.galvotro.iptvbuddy.viewer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.galvotro.iptvbuddy.viewer.AppIntents
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.network.NetworkManager
import io.galvotro.iptvbuddy.viewer.network.NetworkStatus
import io.galvotro.iptvbuddy.viewer.playlist.PlaylistHandler
import io.galvotro.iptvbuddy.viewer.profile.ProfileHandler
import io.galvotro.iptvbuddy.viewer.profile.ServerProfile
import io.galvotro.iptvbuddy.viewer.profile.StreamUrlResolver
import io.galvotro.iptvbuddy.viewer.server.UnifiedServerManager
import io.galvotro.iptvbuddy.viewer.server.http.ProxyServerConfig
import io.galvotro.iptvbuddy.viewer.server.websocket.ControlMessageHandler
import io.galvotro.iptvbuddy.viewer.server.websocket.ControlWebSocketServerConfig
import io.galvotro.iptvbuddy.viewer.server.websocket.model.CredentialsCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.KillSwitchCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.NetworkInfoPayload
import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlayCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlaylistsCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.UpdateCommand
import io.galvotro.iptvbuddy.viewer.settings.PreferenceStore
import io.galvotro.iptvbuddy.viewer.view.PlayerActivity

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service hosting the embedded IPTV Buddy viewer servers.
 */
class ViewerBackendService : Service(), ControlMessageHandler, NetworkManager.NetworkStatusListener {

    /**
     * autoRestartEnabled is a process-wide flag shared by every instance. start always turns it
     * back on, stop clears it only when asked, and onTaskRemoved reads it to decide whether to
     * relaunch the service.
     */
    companion object {
        private const val TAG = "ViewerBackendService"
        private const val NOTIFICATION_CHANNEL_ID = "viewer_backend_service"
        private const val NOTIFICATION_ID = 42

        /**
         * Every download is written to the same file in the cache directory, so each update
         * overwrites the previous APK.
         */
        private const val UPDATE_APK_NAME = "update.apk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * Download timeouts in milliseconds: 15 s to connect and 30 s allowed between reads.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        private const val DEFAULT_HTTP_PORT = 8080
        private const val DEFAULT_WS_PORT = 8081
        private const val DEFAULT_BIND_ADDRESS = "0.0.0.0"
        private const val UNKNOWN_ADDRESS = "0.0.0.0"

        private val autoRestartEnabled = AtomicBoolean(true)

        /**
         * startForegroundService requires the started service to call startForeground quickly,
         * which onCreate does before any other setup.
         */
        fun start(context: Context) {
            autoRestartEnabled.set(true)
            val intent = Intent(context, ViewerBackendService::class.java)
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }

        /**
         * Without disableAutoRestart the flag is left as it is, so a later onTaskRemoved can still
         * bring the service back.
         */
        fun stop(context: Context, disableAutoRestart: Boolean = false) {
            if (disableAutoRestart) {
                autoRestartEnabled.set(false)
            }
            val appContext = context.applicationContext
            val intent = Intent(appContext, ViewerBackendService::class.java)
            appContext.stopService(intent)
        }

        fun shouldAutoRestart(): Boolean = autoRestartEnabled.get()
    }

    /**
     * SupervisorJob keeps one failing child, such as a server start or a download, from cancelling
     * the others. The IO dispatcher suits their blocking socket and file work, and onDestroy
     * cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards against starting the servers twice. It is set before the start coroutine runs and
     * cleared again when the start fails or the service is destroyed.
     */
    private val serversStarted = AtomicBoolean(false)
    /**
     * Concurrent set of in-flight download connections, so that the kill switch or onDestroy can
     * disconnect them from another thread.
     */
    private val activeConnections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())

    /**
     * These are assigned in initialiseManagers from onCreate. onDestroy checks isInitialized
     * before touching networkManager and unifiedServerManager.
     */
    private lateinit var playlistHandler: PlaylistHandler
    private lateinit var networkManager: NetworkManager
    private lateinit var unifiedServerManager: UnifiedServerManager

    /**
     * Cached profile, written by onCredentials and resolveActiveProfile and read by onPlay from
     * coroutine threads.
     */
    @Volatile
    private var activeProfile: ServerProfile? = null

    /**
     * The persisted kill-switch setting. Whether the switch is currently tripped is tracked
     * separately in vpnKillSwitchMode.
     */
    @Volatile
    private var killSwitchActive: Boolean = false

    /**
     * True while the switch is tripped, meaning the setting is on and the VPN was seen down. Once
     * set, play commands are refused until onStatusChanged or onKillSwitch clears it, even if the
     * VPN has already come back.
     */
    @Volatile
    private var vpnKillSwitchMode: Boolean = false

    private val versionCode: Int by lazy { resolveVersionCode() }

    /**
     * The channel must exist before startForeground posts to it. The managers must exist before
     * ensureServersRunning, because the start coroutine uses unifiedServerManager and
     * networkManager.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
        initialiseManagers()
        ensureServersRunning()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. Repeated start
     * commands are no-ops once serversStarted is set.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureServersRunning()
        return START_STICKY
    }

    /**
     * Relaunches the service when the app's task is removed from recents, unless stop was called
     * with disableAutoRestart.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (shouldAutoRestart()) {
            val restartIntent = Intent(applicationContext, ViewerBackendService::class.java)
            ContextCompat.startForegroundService(applicationContext, restartIntent)
        }
    }

    /**
     * The listener is removed first so that no status callback arrives during teardown.
     * compareAndSet stops the servers only if a start was recorded, and only once. Status
     * broadcasts and the registry then report both servers as down before the scope is cancelled.
     */
    override fun onDestroy() {
        if (::networkManager.isInitialized) {
            networkManager.removeListener(this)
            networkManager.stop()
        }
        cancelActiveConnections()
        if (serversStarted.compareAndSet(true, false) && ::unifiedServerManager.isInitialized) {
            runCatching { unifiedServerManager.stop() }
                .onFailure { error ->
                    Log.w(TAG, "Failed to stop server manager", error)
                }
        }
        sendServerStatusBroadcast(httpRunning = false, websocketRunning = false)
        ViewerBackendRegistry.reset()
        PlaylistHandler.shutdown()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The first check trips the switch straight from the current status, without waiting for a
     * callback. The second check refuses play while the switch is tripped. ACTION_PLAYER_STARTING
     * is sent before the stream id and profile are validated, so it also goes out for commands
     * that are then dropped.
     */
    override suspend fun onPlay(request: PlayCommand) {
        Log.d(TAG, "Play command received: $request")
        val status = networkManager.currentStatus
        if (killSwitchActive && !status.vpnActive) {
            vpnKillSwitchMode = true
            Log.w(TAG, "Play command rejected because VPN kill switch is active without VPN")
            return
        }
        if (vpnKillSwitchMode) {
            Log.w(TAG, "Play command rejected while kill switch mode is active")
            return
        }
        sendBroadcast(
            Intent(AppIntents.ACTION_PLAYER_STARTING)
                .setPackage(packageName)
        )
        // The id is trimmed first, so a value of "  " becomes null and the command is ignored.
        val streamId = request.streamId?.trim()?.takeIf { it.isNotEmpty() }
        if (streamId == null) {
            Log.w(TAG, "Play command ignored because streamId was missing")
            return
        }

        val profile = resolveActiveProfile()
        if (profile == null) {
            Log.w(TAG, "Play command ignored because no credentials/profile are stored")
            return
        }

        // A null or blank result means the profile and stream type could not produce a playback
        // URL.
        val url = StreamUrlResolver.build(
            profile = profile,
            streamType = request.streamType,
            streamId = streamId,
            extensionOverride = request.extension,
        )
        if (url.isNullOrBlank()) {
            Log.w(TAG, "Unable to resolve playback URL for streamId=$streamId, type=${request.streamType}")
            return
        }

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is launched from a Service
        // context. The optional extras are added only when present and non-blank.
        val intent = Intent(this, PlayerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(AppIntents.EXTRA_URL, url)
            putExtra(AppIntents.EXTRA_STREAM_ID, streamId)
            request.streamType?.let { type ->
                putExtra(AppIntents.EXTRA_STREAM_TYPE, type.name)
            }
            request.extension?.takeIf { it.isNotBlank() }?.let { ext ->
                putExtra(AppIntents.EXTRA_STREAM_EXTENSION, ext)
            }
            request.name?.takeIf { it.isNotBlank() }?.let { name ->
                putExtra(AppIntents.EXTRA_STREAM_NAME, name)
            }
        }
        startActivity(intent)
        Log.i(
            TAG,
            "Playback launched for streamId=$streamId (${request.streamType ?: "LIVE"})",
        )
    }

    override suspend fun onStop() {
        Log.d(TAG, "Stop command received")
        stopPlaybackInternal()
    }

    /**
     * This checks only the setting against the current VPN state. Unlike onPlay, it neither trips
     * nor reads vpnKillSwitchMode. The download runs asynchronously, so the method returns before
     * it finishes.
     */
    override suspend fun onUpdate(request: UpdateCommand) {
        Log.d(TAG, "Update command received: $request")
        if (request.url.isBlank()) {
            Log.w(TAG, "Update command ignored because URL was blank")
            return
        }
        if (killSwitchActive && !networkManager.currentStatus.vpnActive) {
            Log.w(TAG, "Update command rejected because VPN kill switch is active without VPN")
            return
        }
        downloadAndInstallApk(request.url)
    }

    /**
     * The setting is persisted first. Turning it off clears any tripped state. Turning it on while
     * the VPN is down trips the switch at once, stops the player and aborts downloads. Turning it
     * on with the VPN up leaves the tripped state untouched.
     */
    override suspend fun onKillSwitch(request: KillSwitchCommand) {
        Log.d(TAG, "VPN-only command received: $request")
        killSwitchActive = request.value

        PreferenceStore.setKillSwitchActive(applicationContext, killSwitchActive)

        if (!killSwitchActive) {
            if (vpnKillSwitchMode) {
                vpnKillSwitchMode = false
            }
        } else {
            val status = networkManager.currentStatus
            if (!status.vpnActive) {
                vpnKillSwitchMode = true
                stopPlaybackInternal()
                cancelActiveConnections()
            }
        }
        sendKillSwitchBroadcast(killSwitchActive)
    }

    override suspend fun onPlaylists(request: PlaylistsCommand) {
        Log.d(TAG, "Playlists command received: $request")
        // The broadcast goes out only after store returns, and it carries the number of playlists
        // in the request.
        playlistHandler.store(request.playlists)
        val intent = Intent(AppIntents.ACTION_PLAYLISTS_UPDATED).apply {
            setPackage(packageName)
            putExtra(AppIntents.EXTRA_PLAYLIST_COUNT, request.playlists.size)
        }
        sendBroadcast(intent)
    }

    override suspend fun onCredentials(request: CredentialsCommand) {
        // The payload carries the password, so it is not written to the log.
        Log.d(TAG, "Credentials command received")
        // Incomplete payloads are dropped before anything is persisted. The cache is updated after
        // saving, so the next play uses the new profile without reloading it.
        if (!request.isComplete()) {
            Log.w(TAG, "Ignoring incomplete credential payload")
            return
        }
        val profile = ServerProfile(
            serverUrl = request.serverUrl,
            username = request.username,
            password = request.password,
            outputFormat = request.outputFormat,
        )
        ProfileHandler.saveProfile(applicationContext, profile)
        activeProfile = profile
        Log.i(TAG, "Stored credentials for ${profile.sanitizedServerUrl}")
    }

    /**
     * Builds a payload from the network status at the moment of the call.
     */
    override suspend fun resolveNetworkInfo(): NetworkInfoPayload {
        return networkManager.currentStatus.toPayload(versionCode)
    }

    /**
     * When the setting is on and the VPN goes down, the switch trips once per transition, stopping
     * playback and downloads. When the VPN comes back, or the setting is off, the tripped state is
     * cleared. For example, a VPN drop trips the switch, and the next callback with the VPN up
     * allows play again.
     */
    override fun onStatusChanged(status: NetworkStatus) {
        if (killSwitchActive) {
            if (!status.vpnActive) {
                if (!vpnKillSwitchMode) {
                    vpnKillSwitchMode = true
                    stopPlaybackInternal()
                    cancelActiveConnections()
                }
            } else if (vpnKillSwitchMode) {
                vpnKillSwitchMode = false
            }
        } else if (vpnKillSwitchMode) {
            vpnKillSwitchMode = false
        }
        ViewerBackendRegistry.updateNetworkStatus(status)
        sendVpnStatusBroadcast(status)
        val payload = status.toPayload(versionCode)
        // A failed push to WebSocket clients is only logged, so the exception never reaches
        // NetworkManager's callback.
        runCatching {
            unifiedServerManager.broadcastNetworkInfo(payload)
        }.onFailure { error ->
            Log.e(TAG, "Failed to broadcast network info", error)
        }
    }

    /**
     * The persisted profile and kill-switch setting are loaded here, while vpnKillSwitchMode
     * starts false and trips on the first play or status change. The server manager is built
     * before the listener is registered because onStatusChanged uses it. notifyImmediately=false
     * skips an initial callback.
     */
    private fun initialiseManagers() {
        playlistHandler = PlaylistHandler.getInstance(applicationContext)
        activeProfile = ProfileHandler.getProfile(applicationContext)
        killSwitchActive = PreferenceStore.isKillSwitchActive(applicationContext)
        ViewerBackendRegistry.updateKillSwitch(killSwitchActive)

        unifiedServerManager = UnifiedServerManager(
            proxyConfig = ProxyServerConfig(
                host = DEFAULT_BIND_ADDRESS,
                port = DEFAULT_HTTP_PORT,
            ),
            webSocketConfig = ControlWebSocketServerConfig(
                host = DEFAULT_BIND_ADDRESS,
                port = DEFAULT_WS_PORT,
                paths = setOf("/", "/control"),
            ),
            handler = this,
        )

        networkManager = NetworkManager(applicationContext)
        networkManager.addListener(this, notifyImmediately = false)
        networkManager.start()
        // The registry reports both servers as stopped until the start coroutine in
        // ensureServersRunning succeeds.
        ViewerBackendRegistry.updateServerStatus(false, false)
    }

    /**
     * The cache is used only when it is complete. Otherwise the stored profile, which may be null,
     * is reloaded and replaces the cache.
     */
    private fun resolveActiveProfile(): ServerProfile? {
        val cached = activeProfile
        if (cached != null && cached.isComplete()) {
            return cached
        }
        val stored = ProfileHandler.getProfile(applicationContext)
        activeProfile = stored
        return stored
    }

    /**
     * compareAndSet makes this idempotent across onCreate and onStartCommand. The start runs on an
     * IO coroutine, so this returns before the servers are up. A failure resets the flag so that a
     * later start command retries.
     */
    private fun ensureServersRunning() {
        if (!serversStarted.compareAndSet(false, true)) {
            return
        }
        serviceScope.launch {
            runCatching {
                unifiedServerManager.start()
                broadcastNetworkSnapshot()
                sendServerStatusBroadcast(httpRunning = true, websocketRunning = true)
                Log.i(TAG, "Embedded servers started")
            }.onFailure { error ->
                serversStarted.set(false)
                sendServerStatusBroadcast(httpRunning = false, websocketRunning = false)
                Log.e(TAG, "Failed to start embedded servers", error)
            }
        }
    }

    /**
     * IMPORTANCE_LOW shows the persistent notification without sound. Creating a channel whose id
     * already exists does not create a second channel.
     */
    private fun createNotificationChannel() {
        val notificationManager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.viewer_service_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.viewer_service_channel_description)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Tapping the notification opens the package's launcher activity, if it has one. The
     * notification is ongoing, so the user cannot dismiss it.
     */
    private fun buildNotification(): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent: PendingIntent? = if (launchIntent != null) {
            PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            null
        }

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.viewer_service_notification_title))
            .setContentText(getString(R.string.viewer_service_notification_body))
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun NetworkStatus.toPayload(version: Int): NetworkInfoPayload {
        val ip = externalIp ?: localIp ?: UNKNOWN_ADDRESS
        return NetworkInfoPayload(externalAddress = ip, usesVpn = vpnActive, versionCode = version)
    }

    /**
     * longVersionCode is used from API 28 onward. toInt keeps only the low 32 bits. Any lookup
     * failure yields 0.
     */
    private fun resolveVersionCode(): Int {
        return runCatching {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            code.toInt()
        }.onFailure { error ->
            Log.w(TAG, "Unable to resolve app version", error)
        }.getOrDefault(0)
    }

    /**
     * Playback is stopped only by broadcasting, so the player must listen for ACTION_STOP_PLAYER.
     */
    private fun stopPlaybackInternal() {
        sendBroadcast(
            Intent(AppIntents.ACTION_STOP_PLAYER).setPackage(packageName)
        )
    }

    /**
     * The registry is updated along with each broadcast, so the current state can be read without
     * a receiver.
     */
    private fun sendKillSwitchBroadcast(active: Boolean) {
        ViewerBackendRegistry.updateKillSwitch(active)
        val intent = Intent(AppIntents.ACTION_KILL_SWITCH_CHANGED)
            .setPackage(packageName)
            .putExtra(AppIntents.EXTRA_KILL_SWITCH_ACTIVE, active)
        sendBroadcast(intent)
    }

    private fun sendServerStatusBroadcast(httpRunning: Boolean, websocketRunning: Boolean) {
        ViewerBackendRegistry.updateServerStatus(httpRunning, websocketRunning)
        val intent = Intent(AppIntents.ACTION_SERVER_STATUS_CHANGED)
            .setPackage(packageName)
            .putExtra(AppIntents.EXTRA_HTTP_RUNNING, httpRunning)
            .putExtra(AppIntents.EXTRA_WEBSOCKET_RUNNING, websocketRunning)
        sendBroadcast(intent)
    }

    private fun sendVpnStatusBroadcast(status: NetworkStatus) {
        val intent = Intent(AppIntents.ACTION_VPN_STATUS_CHANGED)
            .setPackage(packageName)
            .putExtra(AppIntents.EXTRA_VPN_ACTIVE, status.vpnActive)
        // The IP extra is included only for a non-blank external IP.
        status.externalIp?.takeIf { it.isNotBlank() }?.let {
            intent.putExtra(AppIntents.EXTRA_IP, it)
        }
        sendBroadcast(intent)
    }

    /**
     * Disconnect errors are ignored so that every connection gets its attempt. The download
     * coroutines catch the resulting IO exceptions and remove their own entries in finally.
     */
    private fun cancelActiveConnections() {
        activeConnections.forEach { connection ->
            runCatching { connection.disconnect() }
        }
        activeConnections.clear()
    }

    /**
     * The connection is registered before connect, so the kill switch can abort it during connect
     * or read. Any response other than 200 ends the attempt. The body is streamed to the cache
     * file and handed to the installer through a FileProvider URI with a read grant.
     */
    private fun downloadAndInstallApk(url: String) {
        serviceScope.launch {
            var connection: HttpURLConnection? = null
            try {
                val downloadUrl = URL(url)
                connection = (downloadUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    requestMethod = "GET"
                    setRequestProperty("Accept", APK_MIME_TYPE)
                }
                activeConnections.add(connection)
                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "APK download failed with HTTP ${connection.responseCode}")
                    return@launch
                }

                val updateFile = File(cacheDir, UPDATE_APK_NAME)
                connection.inputStream.use { input ->
                    FileOutputStream(updateFile).use { output ->
                        input.copyTo(output)
                    }
                }

                // FileProvider resolves the URI only if a provider with this authority is declared
                // for the app.
                val uri = FileProvider.getUriForFile(
                    this@ViewerBackendService,
                    "$packageName.fileprovider",
                    updateFile,
                )

                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = uri
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // setData alone clears the MIME type, so setDataAndType sets the URI and the
                    // APK type together.
                    setDataAndType(uri, APK_MIME_TYPE)
                }
                startActivity(installIntent)
            } catch (error: Exception) {
                Log.e(TAG, "Error downloading update from $url", error)
            } finally {
                // finally unregisters and disconnects on every path, including the early return
                // for a non-200 response.
                connection?.let {
                    activeConnections.remove(it)
                    runCatching { it.disconnect() }
                }
            }
        }
    }

    /**
     * Runs right after the servers start, so that clients get the current status without waiting
     * for a network change. The registry is updated outside runCatching.
     */
    private fun broadcastNetworkSnapshot() {
        ViewerBackendRegistry.updateNetworkStatus(networkManager.currentStatus)
        runCatching {
            val payload = networkManager.currentStatus.toPayload(versionCode)
            unifiedServerManager.broadcastNetworkInfo(payload)
        }.onFailure { error ->
            Log.w(TAG, "Failed to broadcast initial network snapshot", error)
        }
    }

}
