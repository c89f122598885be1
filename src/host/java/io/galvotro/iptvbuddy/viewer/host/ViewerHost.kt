package io.galvotro.iptvbuddy.viewer.host

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendService
import io.galvotro.iptvbuddy.viewer.ui.MainActivity
import io.galvotro.iptvbuddy.viewer.view.PlayerActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start command, not a test (the default test run does not pick it up): Robolectric stands in
 * for Android and this class does the host's part. It starts the launcher activity, creates the
 * service that the app asks for, opens each activity that the app starts (printing any other
 * started intent), keeps the main looper running, and prints the app's log lines and the front
 * screen's text whenever it changes (the focused view in [brackets]), for -Dviewer.seconds seconds.
 * With -Dviewer.keys=FILE it plays the TV remote: each line appended to FILE names a key as KeyEvent
 * does without KEYCODE_ (DPAD_DOWN, DPAD_CENTER, BACK, ...), pressed on the front window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television") // a TV screen, so focus moves as it would there
class ViewerHost {
    /**
     * Only log lines with these tags are printed; framework and library lines are dropped.
     */
    private val appTags = setOf(
        "ViewerBackendService", "NetworkManager", "ControlWebSocketServer", "PlaylistHandler", "ContinueWatchingStore",
    )

    /**
     * Null when -Dviewer.keys is not set, and then no key is ever pressed.
     */
    private val keysFile = System.getProperty("viewer.keys")?.let(::File)

    /** Lines already in the keys file when the host starts are not pressed again. */
    private var keysRead = keysFile?.length() ?: 0L

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Defaults to 300 seconds; -Dviewer.seconds=60 gives a deadline 60 000 ms from now.
        val deadline = System.currentTimeMillis() + System.getProperty("viewer.seconds", "300").toLong() * 1000
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activities = ArrayDeque<ActivityController<out Activity>>()
        // The launcher stays at the bottom of this stack and is never popped, so activities.last()
        // always exists.
        activities.addLast(Robolectric.buildActivity(MainActivity::class.java, launcher).setup())
        var service: ServiceController<ViewerBackendService>? = null
        var printedLogs = 0
        var shownText = ""
        var shownToast: String? = null

        while (System.currentTimeMillis() < deadline) {
            // Runs the main looper's due work and advances its clock by 50 ms, so delayed posts
            // fire as the run goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).nextStartedService?.let { intent ->
                val running = service ?: Robolectric.buildService(ViewerBackendService::class.java, intent).create()
                // A single service instance: later start requests reuse it and only deliver
                // another start command, always with startId 1.
                service = running.startCommand(0, 1)
            }
            shadowOf(app).nextStartedActivity?.let { intent ->
                if (intent.component?.className == PlayerActivity::class.java.name) {
                    println("[host] opening PlayerActivity: ${intent.extras}")
                    // The activity underneath is paused and stopped, as when another one covers
                    // it.
                    activities.last().pause().stop()
                    activities.addLast(Robolectric.buildActivity(PlayerActivity::class.java, intent).setup())
                } else {
                    println("[host] started: $intent")
                }
            }
            // Only an activity above the launcher is popped; the one beneath it is restarted and
            // resumed.
            if (activities.size > 1 && activities.last().get().isFinishing) {
                println("[host] ${activities.last().get().javaClass.simpleName} finished")
                activities.removeLast().pause().stop().destroy()
                activities.last().restart().resume()
            }
            appendedKeys().forEach { pressKey(it, activities.last().get()) }
            val logs = ShadowLog.getLogs()
            // ShadowLog keeps every line, so those already printed are skipped by count.
            logs.drop(printedLogs).filter { it.tag in appTags }.forEach { log ->
                println("[log] ${log.tag}: ${log.msg}${log.throwable?.let { " ($it)" } ?: ""}")
            }
            printedLogs = logs.size
            val toast = ShadowToast.getTextOfLatestToast()
            // Only the latest toast is read: two toasts in one tick print just the second, and the
            // same text twice in a row prints once.
            if (toast != shownToast) {
                toast?.let { println("[toast] $it") }
                shownToast = toast
            }
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            val text = listOfNotNull(activities.last().get().window.decorView, dialog).joinToString(" | ") { shownText(it) }
            if (text != shownText) {
                println("[screen] ${activities.last().get().javaClass.simpleName}: $text")
                shownText = text
            }
            // Paces the loop in real time so the wall-clock deadline is reached and work off the
            // main thread gets time to run.
            Thread.sleep(50)
        }
        // Top of the stack is torn down first, the launcher last.
        activities.reversed().forEach { it.pause().stop().destroy() }
        service?.destroy()
    }

    private fun appendedKeys(): List<String> {
        val file = keysFile?.takeIf { it.length() > keysRead } ?: return emptyList()
        val bytes = file.readBytes()
        // One past the last newline, so only whole lines are read; for a new tail of "UP\nDO" end
        // covers "UP\n" and "DO" waits for its newline.
        val end = bytes.lastIndexOf('\n'.code.toByte()) + 1
        if (end <= keysRead) return emptyList()
        val lines = String(bytes, keysRead.toInt(), end - keysRead.toInt()).lines()
        keysRead = end.toLong()
        // lines() leaves an empty string after the final newline; blank and empty lines are
        // dropped.
        return lines.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * As Android's window does: the key goes down and up to the dialog that shows, else to the
     * activity, and an arrow key that nothing handles moves focus that way.
     */
    private fun pressKey(name: String, activity: Activity) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            println("[host] unknown key: $name")
            return
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = (dialog?.window ?: activity.window).decorView
        // The showing dialog gets the key instead of the activity.
        val dispatch: (KeyEvent) -> Boolean = dialog?.let { it::dispatchKeyEvent } ?: activity::dispatchKeyEvent
        val now = SystemClock.uptimeMillis()
        val handled = dispatch(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> null
        }
        // Focus moves between DOWN and UP, and only when nothing consumed the DOWN.
        if (!handled && direction != null) {
            val focused = root.findFocus()
            // With nothing focused the first arrow press only restores default focus.
            if (focused == null) root.restoreDefaultFocus() else focused.focusSearch(direction)?.requestFocus(direction)
        }
        // The UP is sent even when the DOWN was handled, with the same down time, so each press is
        // a pair.
        dispatch(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    private fun shownText(view: View): String {
        val text = when {
            // A hidden view and all its children add nothing.
            !view.isShown -> ""
            view is TextView -> view.text.toString()
            view is ViewGroup -> (0 until view.childCount).map { shownText(view.getChildAt(it)) }
                .filter { it.isNotBlank() }
                .joinToString(" | ")
            else -> ""
        }
        // A focused view with no text shows no brackets.
        return if (view.isFocused && text.isNotBlank()) "[$text]" else text
    }
}
