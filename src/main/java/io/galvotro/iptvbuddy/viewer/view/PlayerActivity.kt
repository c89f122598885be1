/*
 * Plays one stream full screen with ExoPlayer and records how far playback got, so the stream can
 * be resumed later. onCreate checks the URL and the kill switch, copies the start position and
 * duration from the launching intent, and registers a receiver that closes the screen on
 * ACTION_STOP_PLAYER. onStart builds a new player each time and seeks to positionMs. onStop copies
 * the position, and any known duration, back into the fields, then releases the player and saves
 * an entry, so a later stop and start resumes from there.
 */
package io.galvotro.iptvbuddy.viewer.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import io.galvotro.iptvbuddy.viewer.AppIntents
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingEntry
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingStore
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendRegistry

/**
 * Full-screen player for the stream in [AppIntents.EXTRA_URL]; on leaving, it saves where playback
 * stopped so the main screen can offer to continue.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        /** With less than this left the stream counts as watched, and no entry is kept. */
        const val MINIMUM_REMAINING_MS = 60_000L
    }

    /**
     * Non-null only between onStart and onStop; when onStart made no player, onStop sees null here
     * and saves nothing.
     */
    private var player: ExoPlayer? = null
    private var url: String? = null
    /**
     * Set first from the intent, then overwritten in each onStop, so they carry the place across a
     * stop and start of the same activity.
     */
    private var positionMs = 0L
    private var durationMs = 0L

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requestedUrl = intent.getStringExtra(AppIntents.EXTRA_URL)?.takeIf { it.isNotBlank() }
        // Playback is refused only when the kill switch is on and the current network status
        // reports no VPN; with the switch off the VPN state does not matter.
        val blocked = ViewerBackendRegistry.killSwitchActive.value &&
            !ViewerBackendRegistry.networkStatus.value.vpnActive
        // Returning here leaves url null, so onStart builds no player and onDestroy skips
        // unregistering a receiver that was never registered.
        if (requestedUrl == null || blocked) {
            val message = if (requestedUrl == null) R.string.player_missing_url else R.string.playback_blocked_kill_switch
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        url = requestedUrl
        positionMs = intent.getLongExtra(AppIntents.EXTRA_START_POSITION_MS, 0L)
        durationMs = intent.getLongExtra(AppIntents.EXTRA_STREAM_DURATION_MS, 0L)
        setContentView(R.layout.activity_player)
        val filter = IntentFilter(AppIntents.ACTION_STOP_PLAYER)
        // Android 13 added the export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED takes the stop action only from this app, and older versions take
        // no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, filter)
        }
    }

    override fun onStart() {
        super.onStart()
        val playUrl = url ?: return
        player = ExoPlayer.Builder(this).build().also { exoPlayer ->
            findViewById<PlayerView>(R.id.player_view).player = exoPlayer
            // Starts at positionMs: the caller's value on the first start, or where the last
            // onStop left off.
            exoPlayer.setMediaItem(MediaItem.fromUri(playUrl), positionMs)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    override fun onStop() {
        player?.let { exoPlayer ->
            positionMs = exoPlayer.currentPosition
            // A live stream or one still loading has no duration; the one given by the caller stays.
            exoPlayer.duration.takeIf { it > 0 }?.let { durationMs = it }
            exoPlayer.release()
            // Runs after release, from the fields just updated; the store compares the time left
            // with MINIMUM_REMAINING_MS, e.g. 560000 of 600000 ms leaves 40000, under the minimum.
            saveProgress()
        }
        player = null
        super.onStop()
    }

    override fun onDestroy() {
        if (url != null) {
            unregisterReceiver(stopReceiver)
        }
        super.onDestroy()
    }

    /**
     * Builds the entry from the launching intent's stream extras, any of which may be null, plus
     * the current url, position and duration.
     */
    private fun saveProgress() {
        val entry = ContinueWatchingEntry(
            streamId = intent.getStringExtra(AppIntents.EXTRA_STREAM_ID),
            streamUrl = url,
            streamName = intent.getStringExtra(AppIntents.EXTRA_STREAM_NAME),
            streamType = intent.getStringExtra(AppIntents.EXTRA_STREAM_TYPE),
            resumePositionMs = positionMs,
            durationMs = durationMs,
            streamExtension = intent.getStringExtra(AppIntents.EXTRA_STREAM_EXTENSION),
        )
        ContinueWatchingStore.getInstance(this).persist(entry, MINIMUM_REMAINING_MS)
    }
}
