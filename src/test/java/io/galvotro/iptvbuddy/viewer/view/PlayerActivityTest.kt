/*
 * Drives PlayerActivity under Robolectric with the same extras the playback service sends, then
 * checks what the activity does. The tests cover the stream it loads, the toast it shows when it
 * refuses to play, and what it stores for continue watching when it closes. Each test builds a
 * fresh activity through start(). The ContinueWatchingStore singleton and the
 * ViewerBackendRegistry kill switch are shared across tests, so tearDown resets both.
 */
package io.galvotro.iptvbuddy.viewer.view

import android.content.Intent
import androidx.media3.ui.PlayerView
import io.galvotro.iptvbuddy.viewer.AppIntents
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.awaitUntil
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingStore
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This exact string is compared against the player's media item URI and against the saved
     * entry's streamUrl.
     */
    private val url = "http://127.0.0.1:9/movie/user/secret/42.mkv"

    @After
    fun tearDown() {
        // Without this reset, an entry saved by one test or a kill switch set by another would
        // carry over into the next test.
        ContinueWatchingStore.shutdown()
        ViewerBackendRegistry.reset()
    }

    /** The intent ViewerBackendService builds for a play command, plus the dialog's extras. */
    private fun start(startMs: Long = 0, durationMs: Long = 0, playUrl: String? = url): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra(AppIntents.EXTRA_URL, playUrl)
            .putExtra(AppIntents.EXTRA_STREAM_ID, "42")
            .putExtra(AppIntents.EXTRA_STREAM_TYPE, "VOD")
            .putExtra(AppIntents.EXTRA_STREAM_NAME, "Film")
            .putExtra(AppIntents.EXTRA_STREAM_EXTENSION, "mkv")
            .putExtra(AppIntents.EXTRA_START_POSITION_MS, startMs)
            .putExtra(AppIntents.EXTRA_STREAM_DURATION_MS, durationMs)
        // setup() takes the activity through create, start and resume, so the PlayerView already
        // holds a player when the test reads it.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    @Test
    fun playsTheUrlAndFinishesOnStop() {
        val activity = start(startMs = 5_000).get()
        val player = activity.findViewById<PlayerView>(R.id.player_view).player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(5_000L, player.currentPosition)

        app.sendBroadcast(Intent(AppIntents.ACTION_STOP_PLAYER).setPackage(app.packageName))
        // The stop broadcast is handled asynchronously, so the test polls until the activity is
        // finishing.
        awaitUntil("player finished") { activity.isFinishing }
    }

    @Test
    fun refusesToPlayWithoutUrlOrWhileTheKillSwitchBlocks() {
        assertTrue(start(playUrl = null).get().isFinishing)
        assertEquals(app.getString(R.string.player_missing_url), ShadowToast.getTextOfLatestToast())

        ViewerBackendRegistry.updateKillSwitch(true)
        // The kill switch is set before this second launch, so the URL is present and only the
        // switch can make it finish.
        assertTrue(start().get().isFinishing)
        assertEquals(app.getString(R.string.playback_blocked_kill_switch), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingPartWaySavesAnEntryForContinueWatching() {
        val store = ContinueWatchingStore.getInstance(app)
        // The player does not advance from the 120_000 start, so remaining is 600_000 - 120_000 =
        // 480_000.
        start(startMs = 120_000, durationMs = 600_000).pause().stop().destroy()
        awaitUntil("entry saved") { store.entries.value.isNotEmpty() }
        val entry = store.entries.value.single()
        assertEquals(listOf("42", url, "Film", "VOD", "mkv"), listOf(entry.streamId, entry.streamUrl, entry.streamName, entry.streamType, entry.streamExtension))
        assertEquals(480_000L, entry.remainingMs)
    }

    @Test
    fun leavingNearTheEndSavesNothingAndDropsTheEarlierEntry() {
        val store = ContinueWatchingStore.getInstance(app)
        start(startMs = 10_000, durationMs = 600_000).pause().stop().destroy()
        awaitUntil("part-way entry saved") { store.entries.value.isNotEmpty() }
        // Leaving at 590_000 of 600_000 leaves only 10_000 ms. The test expects that to count as
        // finished, so stream 42's earlier entry is removed and no new one is written.
        start(startMs = 590_000, durationMs = 600_000).pause().stop().destroy()
        awaitUntil("entry dropped, none saved") { store.entries.value.isEmpty() }
    }
}
