package io.galvotro.iptvbuddy.viewer

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, failing after ten seconds. */
fun awaitUntil(message: String, condition: () -> Boolean) {
    // Wall-clock deadline, so a hung background thread still fails the test after ten seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        // The clock moves with real time, so the app's delayed work (and the player's) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // Gives server, socket and file threads time to run between looper passes.
        Thread.sleep(20)
    }
    fail("Timed out waiting for: $message")
}

/** A JDK HTTP server on a free loopback port; [handler] answers every request. */
fun localServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // `use` closes the exchange after the handler, even when it throws.
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

fun HttpExchange.respond(status: Int, body: ByteArray, contentType: String = "text/plain") {
    responseHeaders.add("Content-Type", contentType)
    // With an empty body, size 0 makes the JDK server send the reply chunked; closing the exchange
    // ends it.
    sendResponseHeaders(status, body.size.toLong())
    responseBody.write(body)
}

/** A remote-control client on the viewer's WebSocket server; keeps every text message it receives. */
class ControlClient : WebSocket.Listener {
    val messages = LinkedBlockingQueue<String>()
    private val partial = StringBuilder()
    /**
     * Connects while being constructed and blocks up to ten seconds, so the service's socket
     * server must already be listening.
     */
    private val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI("ws://127.0.0.1:8081/control"), this)
        .get(10, TimeUnit.SECONDS)

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        // Fragments are gathered and only whole messages are queued.
        partial.append(data)
        if (last) {
            messages.add(partial.toString())
            partial.setLength(0)
        }
        // Without asking for the next message, no further text arrives after this one.
        webSocket.request(1)
        return null
    }

    fun send(json: String) {
        socket.sendText(json, true).get(10, TimeUnit.SECONDS)
    }

    fun nextMessage(): String = messages.poll(10, TimeUnit.SECONDS) ?: error("No message from the viewer")

    fun close() {
        // Closes without a close handshake, so teardown never waits on the viewer.
        socket.abort()
    }
}
