package io.galvotro.iptvbuddy.viewer.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.galvotro.iptvbuddy.viewer.service.ViewerBackendService
import io.galvotro.iptvbuddy.viewer.ui.MainActivity
import io.galvotro.iptvbuddy.viewer.view.PlayerActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start command, not a test (the default test run does not pick it up): Robolectric stands in
 * for Android and this class does the host's part. It starts the launcher activity, creates the
 * service that the app asks for, opens each activity that the app starts (printing any other
 * started intent), keeps the main looper running, and prints the app's log lines and the front
 * screen's text whenever it changes, for -Dviewer.seconds seconds.
 */
@RunWith(RobolectricTestRunner::class)
class ViewerHost {
    private val appTags = setOf(
        "ViewerBackendService", "NetworkManager", "ControlWebSocketServer", "PlaylistHandler", "ContinueWatchingStore",
    )

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val deadline = System.currentTimeMillis() + System.getProperty("viewer.seconds", "300").toLong() * 1000
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activities = ArrayDeque<ActivityController<out Activity>>()
        activities.addLast(Robolectric.buildActivity(MainActivity::class.java, launcher).setup())
        var service: ServiceController<ViewerBackendService>? = null
        var printedLogs = 0
        var shownText = ""
        var shownToast: String? = null

        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).nextStartedService?.let { intent ->
                val running = service ?: Robolectric.buildService(ViewerBackendService::class.java, intent).create()
                service = running.startCommand(0, 1)
            }
            shadowOf(app).nextStartedActivity?.let { intent ->
                if (intent.component?.className == PlayerActivity::class.java.name) {
                    println("[host] opening PlayerActivity: ${intent.extras}")
                    activities.last().pause().stop()
                    activities.addLast(Robolectric.buildActivity(PlayerActivity::class.java, intent).setup())
                } else {
                    println("[host] started: $intent")
                }
            }
            if (activities.size > 1 && activities.last().get().isFinishing) {
                println("[host] ${activities.last().get().javaClass.simpleName} finished")
                activities.removeLast().pause().stop().destroy()
                activities.last().restart().resume()
            }
            val logs = ShadowLog.getLogs()
            logs.drop(printedLogs).filter { it.tag in appTags }.forEach { log ->
                println("[log] ${log.tag}: ${log.msg}${log.throwable?.let { " ($it)" } ?: ""}")
            }
            printedLogs = logs.size
            val toast = ShadowToast.getTextOfLatestToast()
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
            Thread.sleep(50)
        }
        activities.reversed().forEach { it.pause().stop().destroy() }
        service?.destroy()
    }

    private fun shownText(view: View): String = when {
        !view.isShown -> ""
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { shownText(view.getChildAt(it)) }
            .filter { it.isNotBlank() }
            .joinToString(" | ")
        else -> ""
    }
}
