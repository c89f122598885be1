/*
 * Tests the main screen under Robolectric. Playlists are stored through PlaylistHandler before
 * launch, the activity is built and set up, and rows are read from its RecyclerViews while
 * awaitUntil or click runs the main looper. The tests cover the playlist and stream lists, the
 * Continue watching row and its dialog, and the status chips driven by ViewerBackendRegistry. They
 * also cover the preview player with its full-screen mode and related streams. tearDown resets
 * both store singletons and the registry so no state passes between tests.
 */
package io.galvotro.iptvbuddy.viewer.ui

import android.content.DialogInterface
import android.os.Looper
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import io.galvotro.iptvbuddy.viewer.AppIntents
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.awaitUntil
import io.galvotro.iptvbuddy.viewer.localServer
import io.galvotro.iptvbuddy.viewer.respond
import io.galvotro.iptvbuddy.viewer.url
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingEntry
import io.galvotro.iptvbuddy.viewer.continuewatching.ContinueWatchingStore
import io.galvotro.iptvbuddy.viewer.network.NetworkStatus
import io.galvotro.iptvbuddy.viewer.playlist.PlaylistHandler
import io.galvotro.iptvbuddy.viewer.profile.ProfileHandler
import io.galvotro.iptvbuddy.viewer.profile.ServerProfile
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Playlist
import io.galvotro.iptvbuddy.viewer.server.websocket.model.RelatedStream
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Stream
import io.galvotro.iptvbuddy.viewer.server.websocket.model.StreamWrapper
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendRegistry
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendService
import io.galvotro.iptvbuddy.viewer.view.PlayerActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The first related stream's label becomes HD once its normalized part is cut; the second has
     * no id, so no URL can be built for it.
     */
    private val related = listOf(
        RelatedStream(streamId = "8", name = "World - HD", normalizedName = "World", streamType = "live"),
        RelatedStream(name = "No id"),
    )
    private val news = Playlist(
        id = "news",
        name = "News",
        streams = listOf(StreamWrapper(Stream("7", "World", "live", relatedStreams = related))),
    )

    /**
     * Each test then reads its own files and starts from the registry's default status.
     */
    @After
    fun tearDown() {
        PlaylistHandler.shutdown()
        ContinueWatchingStore.shutdown()
        ViewerBackendRegistry.reset()
    }

    /**
     * Shuts the handler down after the file is written so the activity's getInstance loads the
     * playlists from disk, as at a real start; with no playlists nothing is written.
     */
    private fun launch(vararg stored: Playlist): MainActivity {
        if (stored.isNotEmpty()) {
            PlaylistHandler.getInstance(app).store(stored.toList())
            awaitUntil("playlists written") { File(app.filesDir, "playlists.json").exists() }
            PlaylistHandler.shutdown()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Reads one text view from each child currently laid out, so only rows on screen are counted.
     */
    private fun MainActivity.rows(recyclerId: Int, textId: Int): List<String> {
        val recycler = findViewById<RecyclerView>(recyclerId)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    /**
     * Clicks a laid-out row and runs the main looper so the work the click posts finishes before
     * the next assertion.
     */
    private fun MainActivity.click(recyclerId: Int, row: Int) {
        findViewById<RecyclerView>(recyclerId).getChildAt(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * URI of the preview player's current item, or null once the view has no player or no item.
     */
    private fun MainActivity.previewUrl(): String? =
        findViewById<PlayerView>(R.id.preview_player_view).player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Launches with the News playlist and clicks its only stream, which starts the preview.
     */
    private fun launchAndPreviewNews(): MainActivity {
        val activity = launch(news)
        awaitUntil("streams listed") { activity.rows(R.id.streams_recycler_view, R.id.stream_name).size == 1 }
        activity.click(R.id.streams_recycler_view, 0)
        return activity
    }

    /**
     * A complete profile, so stream URLs can be built; these tests serve nothing at that address.
     */
    private fun saveProfile() = ProfileHandler.saveProfile(app, ServerProfile("http://127.0.0.1:9", "user", "secret"))

    @Test
    fun startsTheBackendAndListsStoredPlaylistsAndTheSelectedOnesStreams() {
        val activity = launch(news, Playlist(id = "empty", name = null))
        // Launching the activity starts the backend service.
        assertEquals(ViewerBackendService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        awaitUntil("playlists listed") { activity.rows(R.id.playlists_recycler_view, R.id.playlist_name).size == 2 }
        // A playlist without a name is labelled by its one-based position.
        assertEquals(listOf("News", "Playlist 2"), activity.rows(R.id.playlists_recycler_view, R.id.playlist_name))
        awaitUntil("streams listed") { activity.rows(R.id.streams_recycler_view, R.id.stream_name) == listOf("World") }

        val playlistsView = activity.findViewById<RecyclerView>(R.id.playlists_recycler_view)
        // isSelected is the row's active look: set while its list holds focus, cleared once focus
        // moves to the streams list.
        val firstRowSelected = { playlistsView.findViewHolderForAdapterPosition(0)!!.itemView.isSelected }
        awaitUntil("focused list shows its selection as active") { firstRowSelected() }
        activity.findViewById<RecyclerView>(R.id.streams_recycler_view).getChildAt(0).requestFocus()
        awaitUntil("a list without focus dims its selection") { !firstRowSelected() }

        activity.click(R.id.playlists_recycler_view, 1)
        awaitUntil("empty playlist") { activity.rows(R.id.streams_recycler_view, R.id.stream_name).isEmpty() }
        assertEquals(app.getString(R.string.main_no_streams), activity.text(R.id.empty_state_text))

        // setPackage addresses the broadcast to the app's own package.
        app.sendBroadcast(Intent(AppIntents.ACTION_PLAYLISTS_UPDATED).setPackage(app.packageName))
        awaitUntil("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.playlists_updated) }
    }

    @Test
    fun showsNoPlaylistsUntilTheRemoteSendsSome() {
        val activity = launch()
        awaitUntil("empty state") { activity.text(R.id.empty_state_text) == app.getString(R.string.main_no_playlists) }
    }

    @Test
    fun listsContinueWatchingFirstWithTheTimeLeft() {
        val store = ContinueWatchingStore.getInstance(app)
        // A minimum of 0 keeps the entry however much is left.
        store.persist(ContinueWatchingEntry("5", null, "Film", null, "VOD", 60_000, 600_000), 0)
        awaitUntil("entry saved") { store.entries.value.size == 1 }
        val activity = launch(news)
        awaitUntil("continue watching listed") {
            activity.rows(R.id.playlists_recycler_view, R.id.playlist_name) == listOf("Continue watching", "News")
        }
        // 600000 − 60000 = 540000 ms left, shown as minutes and seconds.
        awaitUntil("time left shown") { activity.rows(R.id.streams_recycler_view, R.id.stream_remaining) == listOf("09:00 left") }
    }

    @Test
    fun chipsAddressesAndOverlayFollowTheRegistry() {
        val activity = launch()
        ViewerBackendRegistry.updateServerStatus(httpRunning = true, websocketRunning = false)
        ViewerBackendRegistry.updateNetworkStatus(NetworkStatus(true, "10.1.2.3", "203.0.113.9"))
        awaitUntil("status shown") { activity.text(R.id.local_ip) == "Local: 10.1.2.3" }
        assertEquals("External: 203.0.113.9", activity.text(R.id.external_ip))
        assertEquals("HTTP: running", activity.text(R.id.http_server_status_chip))
        assertEquals("Remote: stopped", activity.text(R.id.websocket_status_chip))
        assertEquals("VPN: on", activity.text(R.id.vpn_status_chip))
        assertEquals("Kill switch: off", activity.text(R.id.kill_switch_status_chip))
        // The startup overlay stays up while the remote server is stopped and is hidden once both
        // servers run.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startup_overlay).visibility)

        ViewerBackendRegistry.updateServerStatus(httpRunning = true, websocketRunning = true)
        ViewerBackendRegistry.updateNetworkStatus(NetworkStatus(false, "10.1.2.3", null))
        ViewerBackendRegistry.updateKillSwitch(true)
        awaitUntil("kill switch shown") { activity.text(R.id.kill_switch_status_chip) == "Kill switch: on" }
        // Kill switch on with no VPN: the VPN chip says VPN required instead of off.
        assertEquals("VPN required", activity.text(R.id.vpn_status_chip))
        // A null external address shows as a dash.
        assertEquals("External: -", activity.text(R.id.external_ip))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.startup_overlay).visibility)
        // The kill switch chip's outline takes the on colour.
        assertEquals(
            app.getColor(R.color.status_on),
            activity.findViewById<Chip>(R.id.kill_switch_status_chip).chipStrokeColor!!.defaultColor,
        )
    }

    @Test
    fun previewsTheSelectedStreamAndListsItsRelatedStreams() {
        saveProfile()
        val activity = launchAndPreviewNews()
        // Stream 7 of type live with no output format gets the live path and .ts.
        assertEquals("http://127.0.0.1:9/live/user/secret/7.ts", activity.previewUrl())
        awaitUntil("related listed") {
            activity.rows(R.id.related_streams_recycler_view, R.id.stream_name) == listOf("HD", "No id")
        }

        // The broadcast makes the main screen release its preview player.
        app.sendBroadcast(Intent(AppIntents.ACTION_PLAYER_STARTING).setPackage(app.packageName))
        awaitUntil("preview released") { activity.previewUrl() == null }
    }

    @Test
    fun previewSaysSoWhenThePlayerFails() {
        // Answers with text where a video is expected, so the preview player reports an error.
        val server = localServer { it.respond(200, "not a video".toByteArray()) }
        try {
            ProfileHandler.saveProfile(app, ServerProfile(server.url(""), "user", "secret"))
            val activity = launchAndPreviewNews()
            awaitUntil("error shown") { activity.text(R.id.preview_placeholder) == app.getString(R.string.preview_error) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun fullScreenPreviewStepsThroughRelatedStreamsUntilBack() {
        saveProfile()
        val activity = launchAndPreviewNews()
        // Clicking the stream that is already previewed opens full screen.
        activity.click(R.id.streams_recycler_view, 0)
        val fullscreen = activity.findViewById<View>(R.id.preview_fullscreen_container)
        assertEquals(View.VISIBLE, fullscreen.visibility)
        assertEquals("World", activity.text(R.id.fullscreen_info_name))
        // The full-screen info names the current stream and the next related stream.
        awaitUntil("next related named") { activity.text(R.id.fullscreen_related_info_name) == "HD" }

        // DPAD_DOWN switches to the next related stream, 8, whose URL is built like 7's, and the
        // info moves on to the one after it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("http://127.0.0.1:9/live/user/secret/8.ts", activity.previewUrl())
        assertEquals("No id", activity.text(R.id.fullscreen_related_info_name))
        // Back leaves full screen and returns the player view to the inline preview container.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, fullscreen.visibility)
        assertEquals(
            activity.findViewById<View>(R.id.preview_container),
            activity.findViewById<View>(R.id.preview_player_view).parent,
        )
    }

    @Test
    fun previewExplainsAMissingUrlABlockedVpnAndARelatedStreamWithoutUrl() {
        val activity = launchAndPreviewNews()
        // No profile is saved yet, so no URL can be built.
        assertEquals(app.getString(R.string.preview_missing_url), activity.text(R.id.preview_placeholder))

        saveProfile()
        // Clicking the stream again after saving the profile retries the preview and lists its
        // related streams.
        activity.click(R.id.streams_recycler_view, 0)
        awaitUntil("related listed") { activity.rows(R.id.related_streams_recycler_view, R.id.stream_name).size == 2 }
        // Row 1 has no id, so it only shows a toast; row 0 switches the preview to stream 8.
        activity.click(R.id.related_streams_recycler_view, 1)
        assertEquals(app.getString(R.string.related_stream_missing_url), ShadowToast.getTextOfLatestToast())
        activity.click(R.id.related_streams_recycler_view, 0)
        assertEquals(app.getString(R.string.related_stream_updated), ShadowToast.getTextOfLatestToast())

        // Kill switch on with no VPN stops the running preview, and a related stream picked
        // afterwards is refused with a different message.
        ViewerBackendRegistry.updateKillSwitch(true)
        awaitUntil("preview stopped") { activity.previewUrl() == null }
        assertEquals(app.getString(R.string.preview_vpn_disconnected), activity.text(R.id.preview_placeholder))
        activity.click(R.id.related_streams_recycler_view, 0)
        assertEquals(app.getString(R.string.preview_vpn_required), activity.text(R.id.preview_placeholder))
    }

    @Test
    fun aRelatedRowMovedByTheNextStreamsListReportsItsOwnPlace() {
        saveProfile()
        // Sport's related list puts HD second, so HD's row moves from index 0 to index 1 when
        // Sport is selected.
        val sport = Stream("10", "Sport", "live", relatedStreams = listOf(RelatedStream(streamId = "9", name = "Extra"), related[0]))
        val activity = launch(news.copy(streams = news.streams + StreamWrapper(sport)))
        awaitUntil("streams listed") { activity.rows(R.id.streams_recycler_view, R.id.stream_name).size == 2 }
        activity.click(R.id.streams_recycler_view, 0)
        awaitUntil("related listed") { activity.rows(R.id.related_streams_recycler_view, R.id.stream_name) == listOf("HD", "No id") }
        activity.click(R.id.streams_recycler_view, 1)
        awaitUntil("HD moved down") { activity.rows(R.id.related_streams_recycler_view, R.id.stream_name) == listOf("Extra", "HD") }
        // The click must use the list shown now, not the place HD had under World.
        activity.click(R.id.related_streams_recycler_view, 1)
        // HD is the last related stream, so none follows it.
        assertEquals(app.getString(R.string.no_related_streams), activity.text(R.id.fullscreen_related_info_name))
    }

    /**
     * Saves the entries with a minimum of 0, launches with no playlists so only the Continue
     * watching list shows, and clicks its first row, which opens the dialog.
     */
    private fun openContinueWatching(vararg entries: ContinueWatchingEntry): MainActivity {
        val store = ContinueWatchingStore.getInstance(app)
        entries.forEach { store.persist(it, 0) }
        awaitUntil("entries saved") { store.entries.value.size == entries.size }
        val activity = launch()
        awaitUntil("entry listed") { activity.rows(R.id.streams_recycler_view, R.id.stream_name).isNotEmpty() }
        activity.click(R.id.streams_recycler_view, 0)
        return activity
    }

    /**
     * Clicks a button on the latest AlertDialog and runs the main looper so its action completes.
     */
    private fun clickDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A complete entry: id, URL, type and extension, with 90000 ms watched of 600000.
     */
    private val film = ContinueWatchingEntry("5", "http://127.0.0.1:9/movie/u/p/5.mkv", "Film", null, "VOD", 90_000, 600_000, "mkv")

    @Test
    fun continueWatchingDialogContinuesOrRestartsThePlayer() {
        openContinueWatching(film)
        // Positive continues from 90000 ms with the entry's URL, duration and type.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val resume = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, resume.component!!.className)
        assertEquals(film.streamUrl, resume.getStringExtra(AppIntents.EXTRA_URL))
        assertEquals(90_000L, resume.getLongExtra(AppIntents.EXTRA_START_POSITION_MS, -1))
        assertEquals(600_000L, resume.getLongExtra(AppIntents.EXTRA_STREAM_DURATION_MS, -1))
        assertEquals("VOD", resume.getStringExtra(AppIntents.EXTRA_STREAM_TYPE))

        openContinueWatching(film)
        // Neutral starts the same stream again from 0.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(0L, shadowOf(app).nextStartedActivity.getLongExtra(AppIntents.EXTRA_START_POSITION_MS, -1))
    }

    @Test
    fun continueWatchingDialogRemovesTheEntry() {
        val activity = openContinueWatching(film)
        // Negative removes the entry, and with no entries left the Continue watching row leaves
        // the playlist list.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.continue_watching_removed), ShadowToast.getTextOfLatestToast())
        awaitUntil("entry removed") { ContinueWatchingStore.getInstance(app).entries.value.isEmpty() }
        awaitUntil("playlist gone") { activity.rows(R.id.playlists_recycler_view, R.id.playlist_name).isEmpty() }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun afterARemovalTheRemainingRowOpensItsOwnEntry() {
        val news = film.copy(streamId = "6", streamUrl = "http://127.0.0.1:9/movie/u/p/6.mkv", streamName = "News")
        val activity = openContinueWatching(film, news)
        // Removes the first row's entry; clicking the row that is left must open the entry still
        // in the store.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        awaitUntil("one row left") { activity.rows(R.id.streams_recycler_view, R.id.stream_name).size == 1 }
        activity.click(R.id.streams_recycler_view, 0)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val remaining = ContinueWatchingStore.getInstance(app).entries.value.single()
        assertEquals(remaining.streamUrl, shadowOf(app).nextStartedActivity?.getStringExtra(AppIntents.EXTRA_URL))
    }

    @Test
    fun continueWatchingEntryWithoutIdOrUrlOnlyToasts() {
        // With neither id nor URL nothing can be played, so there is only a toast and no dialog.
        openContinueWatching(ContinueWatchingEntry(streamName = "Lost", resumePositionMs = 1_000, durationMs = 600_000))
        assertEquals(app.getString(R.string.continue_watching_missing_identifier), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
