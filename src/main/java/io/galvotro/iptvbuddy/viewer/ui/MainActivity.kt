/*
 * Runs the launcher screen: it starts the backend, shows the playlists and their streams, previews
 * the chosen stream, and shows server, network and VPN state. The collect functions each follow
 * one flow and redraw from it: collectPlaylists rebuilds `playlists`, putting a continue-watching
 * playlist first when there are entries, and then refreshes the stream list. Choosing a stream
 * plays it in a small ExoPlayer preview; choosing the same stream again moves that player view
 * full screen, where DPAD up and down step through its related streams. A continue-watching row
 * opens a dialog that starts PlayerActivity instead. While the kill switch is on and no VPN is
 * active, the preview is released and not played.
 */
package io.galvotro.iptvbuddy.viewer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.galvotro.iptvbuddy.viewer.AppIntents
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.adapter.PlaylistAdapter
import io.galvotro.iptvbuddy.viewer.adapter.RelatedStreamAdapter
import io.galvotro.iptvbuddy.viewer.adapter.StreamAdapter
import io.galvotro.iptvbuddy.viewer.adapter.StrokeWidths
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingEntry
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingStore
import io.galvotro.iptvbuddy.viewer.model.StreamType
import io.galvotro.iptvbuddy.viewer.playlist.PlaylistHandler
import io.galvotro.iptvbuddy.viewer.profile.ProfileHandler
import io.galvotro.iptvbuddy.viewer.profile.StreamUrlResolver
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Playlist
import io.galvotro.iptvbuddy.viewer.server.websocket.model.RelatedStream
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Stream
import io.galvotro.iptvbuddy.viewer.server.websocket.model.StreamWrapper
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendRegistry
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendService
import io.galvotro.iptvbuddy.viewer.view.PlayerActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine

/**
 * Launcher screen: starts the backend and shows the playlists sent by the remote, their streams,
 * a preview of the selected stream, and the servers' and network's state.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Cancelled in onDestroy, so the flow collectors stop with the activity.
     */
    private val activityScope = MainScope()
    /**
     * Takes a string resource id; the broadcast receiver and the selection handlers toast through
     * it.
     */
    private val showToast: (Int) -> Unit = ShortToastReference(this)

    private lateinit var playlistHandler: PlaylistHandler
    private lateinit var continueWatchingStore: ContinueWatchingStore
    private lateinit var playlistAdapter: PlaylistAdapter
    private lateinit var streamAdapter: StreamAdapter
    private lateinit var relatedStreamAdapter: RelatedStreamAdapter

    private lateinit var playlistsRecycler: RecyclerView
    private lateinit var streamsRecycler: RecyclerView
    private lateinit var relatedStreamsRecycler: RecyclerView
    private lateinit var emptyStateText: TextView
    private lateinit var previewContainer: FrameLayout
    private lateinit var previewPlayerView: PlayerView
    private lateinit var previewPlaceholder: TextView
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var fullscreenInfoName: TextView
    private lateinit var fullscreenRelatedInfoName: TextView

    /**
     * What the playlist adapter shows; with continue-watching entries, index 0 is the
     * continue-watching playlist, so selectedPlaylistIndex counts it.
     */
    private var playlists: List<Playlist> = emptyList()
    /**
     * Row for row the same order as the continue-watching playlist's streams, so a stream row
     * position indexes it directly.
     */
    private var continueWatchingEntries: List<ContinueWatchingEntry> = emptyList()
    private var selectedPlaylistIndex = 0
    /**
     * Null while nothing previews; playPreview builds it once and reuses it, releasePreviewPlayer
     * frees it.
     */
    private var previewPlayer: ExoPlayer? = null
    private var previewedStream: Stream? = null

    /** The related stream playing in the preview; -1 while the stream itself plays. */
    private var relatedIndex = -1
    /**
     * True while the player view sits in fullscreenContainer; dispatchKeyEvent and exitFullscreen
     * read it.
     */
    private var fullscreen = false

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AppIntents.ACTION_PLAYLISTS_UPDATED -> showToast(R.string.playlists_updated)
                // A starting player drops the preview player and shows the placeholder again.
                AppIntents.ACTION_PLAYER_STARTING -> releasePreviewPlayer()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The backend is started before any collector reads its registry.
        ViewerBackendService.start(this)
        playlistHandler = PlaylistHandler.getInstance(this)
        continueWatchingStore = ContinueWatchingStore.getInstance(this)

        playlistsRecycler = findViewById(R.id.playlists_recycler_view)
        streamsRecycler = findViewById(R.id.streams_recycler_view)
        relatedStreamsRecycler = findViewById(R.id.related_streams_recycler_view)
        emptyStateText = findViewById(R.id.empty_state_text)
        previewContainer = findViewById(R.id.preview_container)
        previewPlayerView = findViewById(R.id.preview_player_view)
        previewPlaceholder = findViewById(R.id.preview_placeholder)
        fullscreenContainer = findViewById(R.id.preview_fullscreen_container)
        fullscreenInfoName = findViewById(R.id.fullscreen_info_name)
        fullscreenRelatedInfoName = findViewById(R.id.fullscreen_related_info_name)

        playlistAdapter = PlaylistAdapter(PlaylistSelectedReference(this), PlaylistStrokeWidthsReference(this))
        streamAdapter = StreamAdapter(StreamSelectedReference(this), StreamsStrokeWidthsReference(this))
        relatedStreamAdapter = RelatedStreamAdapter(
            RelatedStreamSelectedReference(this),
            RelatedStreamsStrokeWidthsReference(this),
        )
        // Each list gets a vertical LinearLayoutManager and its adapter.
        listOf(
            playlistsRecycler to playlistAdapter,
            streamsRecycler to streamAdapter,
            relatedStreamsRecycler to relatedStreamAdapter,
        ).forEach { (recycler, adapter) ->
            recycler.layoutManager = LinearLayoutManager(this)
            recycler.adapter = adapter
        }
        // Runs on every focus change in the window: each adapter highlights its selection only
        // while its own list holds focus.
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ ->
            playlistAdapter.setSelectionActive(playlistsRecycler.hasFocus())
            streamAdapter.setSelectionActive(streamsRecycler.hasFocus())
            relatedStreamAdapter.setSelectionActive(relatedStreamsRecycler.hasFocus())
        }

        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.version_text).text = getString(R.string.version_display, versionName)
        // The chip reads unknown until collectKillSwitchStatus sets it.
        renderChip(
            R.id.kill_switch_status_chip,
            statusText(R.string.vpn_kill_switch, R.string.kill_switch_unknown),
            R.color.status_inactive,
        )

        val filter = IntentFilter(AppIntents.ACTION_PLAYLISTS_UPDATED).apply {
            addAction(AppIntents.ACTION_PLAYER_STARTING)
        }
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU); older versions use the overload
        // without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }
        // Last, once every lateinit view and adapter is set, since the collectors write to them.
        launchCollectors(activityScope)
    }

    override fun onDestroy() {
        // The scope is cancelled first so no collector touches views during teardown; the receiver
        // registered in onCreate is unregistered.
        activityScope.cancel()
        unregisterReceiver(broadcastReceiver)
        releasePreviewPlayer()
        super.onDestroy()
    }

    /**
     * Full screen takes only the ACTION_DOWN of BACK, DPAD_UP and DPAD_DOWN; their ACTION_UP and
     * every other key still reach super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (fullscreen && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> exitFullscreen()
                KeyEvent.KEYCODE_DPAD_UP -> stepRelatedStream(-1)
                KeyEvent.KEYCODE_DPAD_DOWN -> stepRelatedStream(1)
                else -> return super.dispatchKeyEvent(event)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Read from resources on each call, in pixels for this display.
     */
    internal fun strokeWidths(): StrokeWidths = StrokeWidths(
        resources.getDimensionPixelSize(R.dimen.card_stroke_default),
        resources.getDimensionPixelSize(R.dimen.card_stroke_selected),
    )

    internal fun showShortToast(@StringRes textRes: Int) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT).show()
    }

    internal suspend fun collectPlaylists() {
        // combine emits once both flows have a value, then again whenever either changes.
        combine(playlistHandler.playlists, continueWatchingStore.entries) { stored, entries -> stored to entries }
            .collect { (stored, entries) ->
                continueWatchingEntries = entries
                playlists = if (entries.isEmpty()) stored else listOf(continueWatchingPlaylist(entries)) + stored
                // Keeps the selection in range as playlists come and go: with 2 stored playlists
                // and one entry there are 3, and index 2 is valid; when the entries empty, 2 are
                // left and index 2 becomes 1. maxOf keeps the upper bound at 0 for an empty list,
                // since coerceIn(0, -1) would throw.
                selectedPlaylistIndex = selectedPlaylistIndex.coerceIn(0, maxOf(playlists.size - 1, 0))
                playlistAdapter.submit(playlists, selectedPlaylistIndex)
                showStreams()
            }
    }

    internal suspend fun collectNetworkStatus() {
        ViewerBackendRegistry.networkStatus.collect { status ->
            findViewById<TextView>(R.id.local_ip).text = getString(
                R.string.main_local_ip_format,
                getString(R.string.local_address_label),
                status.localIp ?: "-",
            )
            findViewById<TextView>(R.id.external_ip).text = getString(
                R.string.main_external_ip_format,
                getString(R.string.external_address_label),
                status.externalIp ?: "-",
            )
            renderVpnChip()
            // A network change can lose the VPN, so a running preview is checked against the block
            // again.
            stopBlockedPreview()
        }
    }

    internal suspend fun collectServerStatus() {
        ViewerBackendRegistry.serverStatus.collect { status ->
            renderRunning(R.id.http_server_status_chip, R.string.http_server, status.httpRunning)
            renderRunning(R.id.websocket_status_chip, R.string.websocket, status.websocketRunning)
            // The startup overlay hides only when both servers run; nothing here shows it again.
            if (status.httpRunning && status.websocketRunning) {
                findViewById<View>(R.id.startup_overlay).visibility = View.GONE
            }
        }
    }

    internal suspend fun collectKillSwitchStatus() {
        ViewerBackendRegistry.killSwitchActive.collect { active ->
            renderChip(
                R.id.kill_switch_status_chip,
                statusText(R.string.vpn_kill_switch, if (active) R.string.kill_switch_on else R.string.kill_switch_off),
                if (active) R.color.status_on else R.color.status_inactive,
            )
            renderVpnChip()
            stopBlockedPreview()
        }
    }

    internal fun onPlaylistSelected(position: Int) {
        selectedPlaylistIndex = position
        playlistAdapter.setSelectedIndex(position)
        // The stream list is rebuilt for the new playlist, which also resets its selection to the
        // first row.
        showStreams()
    }

    internal fun onStreamSelected(position: Int, stream: Stream) {
        streamAdapter.select(position)
        // A continue-watching row opens the resume dialog; the stream already previewing with a
        // live player goes full screen; any other stream starts previewing. The match is
        // data-class equality, so every field of Stream must be equal.
        when {
            isContinueWatchingSelected() ->
                continueWatchingEntries.getOrNull(position)?.let { showContinueWatchingDialog(it) }
            stream == previewedStream && previewPlayer != null -> enterFullscreen()
            else -> previewStream(stream)
        }
    }

    internal fun onRelatedStreamSelected(position: Int, stream: RelatedStream) {
        val url = streamUrl(stream.streamType, stream.streamId)
        // Without a URL the related index and selection stay as they were.
        if (url == null) {
            showToast(R.string.related_stream_missing_url)
            return
        }
        // Set before showNextRelatedStream, which names the related stream at relatedIndex + 1.
        relatedIndex = position
        relatedStreamAdapter.select(position)
        playPreview(url)
        showNextRelatedStream()
        showToast(R.string.related_stream_updated)
    }

    /**
     * The continue-watching playlist is found by its id, not by position.
     */
    private fun isContinueWatchingSelected(): Boolean =
        playlists.getOrNull(selectedPlaylistIndex)?.id == ContinueWatchingStore.PLAYLIST_ID

    /**
     * Built from the store's entries in order; these streams carry no related streams.
     */
    private fun continueWatchingPlaylist(entries: List<ContinueWatchingEntry>) = Playlist(
        id = ContinueWatchingStore.PLAYLIST_ID,
        name = getString(R.string.playlist_continue_watching),
        streams = entries.map { entry ->
            StreamWrapper(
                Stream(
                    streamId = entry.streamId,
                    name = entry.streamName,
                    streamType = entry.streamType,
                    extension = entry.streamExtension,
                )
            )
        },
    )

    private fun showStreams() {
        val playlist = playlists.getOrNull(selectedPlaylistIndex)
        // Wrappers without a stream are dropped; continue-watching wrappers always hold one, so
        // remainingMs still lines up with the rows.
        val streams = playlist?.streams.orEmpty().mapNotNull { it.stream }
        // Remaining time shows only on continue-watching rows; other playlists pass an empty list,
        // which shows none.
        val remainingMs = if (isContinueWatchingSelected()) continueWatchingEntries.map { it.remainingMs } else emptyList()
        streamAdapter.submit(streams, remainingMs)
        // No playlist at all shows main_no_playlists; a playlist with no streams shows
        // main_no_streams; otherwise the text is hidden.
        val emptyText = when {
            playlist == null -> R.string.main_no_playlists
            streams.isEmpty() -> R.string.main_no_streams
            else -> null
        }
        emptyStateText.visibility = if (emptyText == null) View.GONE else View.VISIBLE
        emptyText?.let { emptyStateText.setText(it) }
    }

    private fun showContinueWatchingDialog(entry: ContinueWatchingEntry) {
        // Neither an id nor a URL leaves nothing to play or remove, so only a toast shows.
        if (entry.streamId == null && entry.streamUrl == null) {
            showToast(R.string.continue_watching_missing_identifier)
            return
        }
        // Continue resumes at the saved position, restart starts at 0 ms, and remove deletes the
        // entry from the store.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.continue_watching_dialog_title)
            .setMessage(getString(R.string.stream_resume_time, DateUtils.formatElapsedTime(entry.resumePositionMs / 1000)))
            .setPositiveButton(R.string.continue_watching_dialog_continue) { _, _ ->
                startPlayer(entry, entry.resumePositionMs)
            }
            .setNeutralButton(R.string.continue_watching_dialog_restart) { _, _ -> startPlayer(entry, 0L) }
            .setNegativeButton(R.string.continue_watching_dialog_remove) { _, _ ->
                continueWatchingStore.remove(entry.streamId, entry.streamUrl, StreamType.fromRaw(entry.streamType))
                showToast(R.string.continue_watching_removed)
            }
            .show()
    }

    private fun startPlayer(entry: ContinueWatchingEntry, startPositionMs: Long) {
        // The preview player is released before the full player starts.
        releasePreviewPlayer()
        // A saved URL wins; otherwise it is built from the saved profile, and a null result is
        // still passed as the URL extra.
        val url = entry.streamUrl ?: streamUrl(entry.streamType, entry.streamId, entry.streamExtension)
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra(AppIntents.EXTRA_URL, url)
            .putExtra(AppIntents.EXTRA_STREAM_ID, entry.streamId)
            .putExtra(AppIntents.EXTRA_STREAM_TYPE, entry.streamType)
            .putExtra(AppIntents.EXTRA_STREAM_NAME, entry.streamName)
            .putExtra(AppIntents.EXTRA_STREAM_EXTENSION, entry.streamExtension)
            .putExtra(AppIntents.EXTRA_START_POSITION_MS, startPositionMs)
            .putExtra(AppIntents.EXTRA_STREAM_DURATION_MS, entry.durationMs)
        startActivity(intent)
    }

    private fun previewStream(stream: Stream) {
        previewedStream = stream
        // -1 means the stream itself plays, so DPAD down in full screen goes to related index 0.
        relatedIndex = -1
        relatedStreamAdapter.submit(stream.relatedStreams)
        playPreview(streamUrl(stream.streamType, stream.streamId, stream.extension))
    }

    /** The stream's URL on the saved server; null without complete credentials or an id. */
    private fun streamUrl(type: String?, streamId: String?, extension: String? = null): String? =
        StreamUrlResolver.build(ProfileHandler.getProfile(this), StreamType.fromRaw(type), streamId, extension)

    private fun playPreview(url: String?) {
        // A missing URL and a blocked network both release the player; the placeholder names which
        // case it was.
        if (url == null || isPlaybackBlocked()) {
            releasePreviewPlayer()
            showPlaceholder(if (url == null) R.string.preview_missing_url else R.string.preview_vpn_required)
            return
        }
        // The player and its error listener are created once and attached to the view; later calls
        // only swap the media item.
        val player = previewPlayer ?: ExoPlayer.Builder(this).build().also { player ->
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // A playback error shows the placeholder over the player, which is not
                    // released.
                    showPlaceholder(R.string.preview_error)
                }
            })
            previewPlayerView.player = player
            previewPlayer = player
        }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        previewPlaceholder.visibility = View.GONE
    }

    private fun releasePreviewPlayer() {
        // Full screen is left first so the player view returns to the preview container before the
        // player goes.
        exitFullscreen()
        previewPlayer?.release()
        previewPlayer = null
        previewPlayerView.player = null
        showPlaceholder(R.string.preview_placeholder)
    }

    private fun showPlaceholder(@StringRes text: Int) {
        previewPlaceholder.setText(text)
        previewPlaceholder.visibility = View.VISIBLE
    }

    /**
     * Blocked only when the kill switch is on and no VPN is active; with the kill switch off,
     * playback goes ahead whether or not a VPN runs.
     */
    private fun isPlaybackBlocked(): Boolean =
        ViewerBackendRegistry.killSwitchActive.value && !ViewerBackendRegistry.networkStatus.value.vpnActive

    private fun stopBlockedPreview() {
        if (previewPlayer != null && isPlaybackBlocked()) {
            releasePreviewPlayer()
            // Set after releasePreviewPlayer, which shows the default placeholder text, so this
            // message replaces it.
            showPlaceholder(R.string.preview_vpn_disconnected)
        }
    }

    private fun enterFullscreen() {
        fullscreen = true
        movePreviewPlayerView(to = fullscreenContainer)
        fullscreenContainer.visibility = View.VISIBLE
        fullscreenInfoName.text = previewedStream?.name
        showNextRelatedStream()
    }

    private fun exitFullscreen() {
        if (!fullscreen) return
        fullscreen = false
        movePreviewPlayerView(to = previewContainer)
        fullscreenContainer.visibility = View.GONE
    }

    private fun movePreviewPlayerView(to: ViewGroup) {
        (previewPlayerView.parent as ViewGroup).removeView(previewPlayerView)
        // At index 0 it is drawn beneath the container's other children.
        to.addView(previewPlayerView, 0)
    }

    /** DPAD down plays the related stream that the full-screen bar names beside the chevron. */
    private fun showNextRelatedStream() {
        // From relatedIndex -1 this names related stream 0; when itemAt gives null, the
        // no-related-streams text shows.
        fullscreenRelatedInfoName.text = relatedStreamAdapter.itemAt(relatedIndex + 1)
            ?.let { RelatedStreamAdapter.resolveDisplayName(it) }
            ?: getString(R.string.no_related_streams)
    }

    private fun stepRelatedStream(step: Int) {
        val index = relatedIndex + step
        // When itemAt gives null for the new index, nothing changes.
        relatedStreamAdapter.itemAt(index)?.let { onRelatedStreamSelected(index, it) }
    }

    private fun renderVpnChip() {
        // A blocked network shows VPN required; otherwise the chip shows on while a VPN is active
        // and off when none is.
        when {
            isPlaybackBlocked() ->
                renderChip(R.id.vpn_status_chip, getString(R.string.vpn_required), R.color.status_inactive)
            ViewerBackendRegistry.networkStatus.value.vpnActive ->
                renderChip(R.id.vpn_status_chip, statusText(R.string.vpn, R.string.kill_switch_on), R.color.status_active)
            else ->
                renderChip(R.id.vpn_status_chip, statusText(R.string.vpn, R.string.kill_switch_off), R.color.status_inactive)
        }
    }

    private fun renderRunning(chipId: Int, @StringRes label: Int, running: Boolean) {
        renderChip(
            chipId,
            statusText(label, if (running) R.string.main_status_running else R.string.main_status_stopped),
            if (running) R.color.status_active else R.color.status_inactive,
        )
    }

    private fun statusText(@StringRes label: Int, @StringRes value: Int): String =
        "${getString(label)}: ${getString(value)}"

    /**
     * The text and the chip's stroke take the same color.
     */
    private fun renderChip(chipId: Int, text: String, @ColorRes color: Int) {
        val chip = findViewById<Chip>(chipId)
        val colors = ColorStateList.valueOf(ContextCompat.getColor(this, color))
        chip.text = text
        chip.setTextColor(colors)
        chip.chipStrokeColor = colors
    }
}
