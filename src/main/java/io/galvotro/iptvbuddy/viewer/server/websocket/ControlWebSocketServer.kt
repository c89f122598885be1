/*
 * Runs a Ktor CIO WebSocket server that takes JSON control commands from clients, passes each
 * decoded command to a ControlMessageHandler, and pushes network info messages back. start builds
 * the server once and keeps it in engine. Each connection on a configured path runs handleSession,
 * which registers the session, sends the first network info message, and then feeds text frames
 * through handleIncoming and dispatchPayload until the client closes. broadcastNetworkInfo sends
 * to every registered session on sessionScope, and stop shuts the engine, cancels those sends and
 * clears the session set. Decoding failures are logged and the message is dropped, so the session
 * stays open.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket

import android.util.Log
import io.galvotro.iptvbuddy.viewer.server.websocket.model.ControlAction
import io.galvotro.iptvbuddy.viewer.server.websocket.model.ControlCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.CredentialsCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.KillSwitchCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.NetworkInfoMessage
import io.galvotro.iptvbuddy.viewer.server.websocket.model.NetworkInfoPayload
import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlayCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlaylistsCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.UpdateCommand
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration.Companion.seconds

class ControlWebSocketServer(
    private val config: ControlWebSocketServerConfig,
    private val handler: ControlMessageHandler,
    private val json: Json = defaultJson,
) {

    /**
     * Volatile so that a stop call on another thread sees the value written by start, including
     * the early write made before a waiting start blocks.
     */
    @Volatile
    private var engine: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /**
     * Used as a concurrent set of open sessions, with Unit as a placeholder value. Sessions add
     * and remove themselves while broadcasts iterate over the keys.
     */
    private val sessions = ConcurrentHashMap<WebSocketServerSession, Unit>()

    /**
     * SupervisorJob keeps one failed broadcast send from cancelling the other sends launched in
     * this scope.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * An empty config.paths falls back to the root path. Normalizing before toSet merges
     * duplicates, so "ws" and "/ws" become a single "/ws" route.
     */
    private val socketPaths = (if (config.paths.isEmpty()) setOf("/") else config.paths)
        .map { normalizePath(it) }
        .toSet()

    fun start(wait: Boolean = false) {
        // Once an engine is recorded, later calls return at once instead of building a second
        // server on the same port.
        if (engine != null) return

        val server = embeddedServer(CIO, port = config.port, host = config.host) {
            installPlugins(this)
            configureRouting(this)
        }
        // Set before a waiting start blocks, so stop can reach the server from another thread.
        engine = server
        try {
            server.start(wait = wait)
        } catch (error: Exception) {
            // Clearing engine after a failed start lets a later start try again.
            engine = null
            throw error
        }
        Log.d(TAG, "WebSocket server started on ${config.host}:${config.port}")
    }

    fun stop(
        gracePeriodMillis: Long = 500,
        timeoutMillis: Long = 1_000,
    ) {
        // The engine is stopped first so no new sessions arrive while the scope and the session
        // set are being cleaned up.
        engine?.stop(gracePeriodMillis, timeoutMillis)
        engine = null
        // cancelChildren leaves sessionScope itself active, so broadcasts still launch after a
        // later restart.
        sessionScope.coroutineContext.cancelChildren()
        sessions.clear()
        Log.d(TAG, "WebSocket server stopped")
    }

    fun broadcastNetworkInfo(payload: NetworkInfoPayload) {
        val message = NetworkInfoMessage(payload = payload)
        // Encoded once and shared by every session's send.
        val encoded = json.encodeToString(NetworkInfoMessage.serializer(), message)
        // Each send runs in its own coroutine, so a slow client does not hold up the others. The
        // method returns without waiting for delivery.
        sessions.keys.forEach { session ->
            sessionScope.launch {
                try {
                    session.send(Frame.Text(encoded))
                } catch (error: Exception) {
                    Log.e(TAG, "Failed to send network info broadcast", error)
                }
            }
        }
    }

    private fun installPlugins(app: Application) {
        app.install(WebSockets) {
            pingPeriodMillis = 30.seconds.inWholeMilliseconds
            timeoutMillis = 15.seconds.inWholeMilliseconds
            // Server-to-client frames are sent unmasked, as the WebSocket standard expects for the
            // server side.
            masking = false
        }
        app.install(ContentNegotiation) {
            // Content negotiation uses the same Json settings that commands are decoded with.
            json(json)
        }
    }

    private fun configureRouting(app: Application) {
        app.routing {
            // Every normalized path gets its own route, and all of them share handleSession.
            socketPaths.forEach { path ->
                webSocket(path) {
                    handleSession(this)
                }
            }
        }
    }

    private suspend fun handleSession(session: WebSocketServerSession) {
        try {
            // Registering before the first send means a broadcast that runs at the same time can
            // already reach this session.
            sessions[session] = Unit
            Log.d(TAG, "New WebSocket connection established")
            sendInitialNetworkInfo(session)

            // The loop ends on a Close frame or when the incoming channel closes. Frames other
            // than text and close are ignored.
            for (frame in session.incoming) {
                when (frame) {
                    // A command that fails is logged; the session goes on with the next one.
                    is Frame.Text -> try {
                        handleIncoming(session, frame.readText())
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so that coroutine shutdown propagates instead
                        // of being logged as a failed command.
                        throw cancellation
                    } catch (error: Exception) {
                        Log.e(TAG, "Failed to handle WebSocket command", error)
                    }
                    is Frame.Close -> break
                    else -> {}
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.e(TAG, "WebSocket session failure", error)
        } finally {
            // Runs on every exit path, so broadcasts stop targeting a closed session.
            sessions.remove(session)
            Log.d(TAG, "WebSocket session closed")
        }
    }

    private suspend fun sendInitialNetworkInfo(session: WebSocketServerSession) {
        // Any failure here is only logged, so the session goes on to read commands. A cancellation
        // can arrive wrapped, which is why the cause is checked as well.
        try {
            val payload = handler.resolveNetworkInfo()
            val message = NetworkInfoMessage(payload = payload)
            session.send(Frame.Text(json.encodeToString(NetworkInfoMessage.serializer(), message)))
        } catch (error: Throwable) {
            // A cancelled session is expected and only worth a debug line
            if (error is CancellationException || error.cause is CancellationException) {
                Log.d(TAG, "Skipped initial network info because the session was cancelled")
            } else {
                Log.e(TAG, "Failed to send initial network info", error)
            }
        }
    }

    private suspend fun handleIncoming(session: WebSocketServerSession, raw: String) {
        Log.d(TAG, "Received WebSocket message (${raw.length} chars)")
        val command = try {
            // Malformed JSON or missing required fields end handling of this message only.
            json.decodeFromString(ControlCommand.serializer(), raw)
        } catch (serialization: SerializationException) {
            Log.e(TAG, "Invalid command payload", serialization)
            return
        }

        // A null result means the action string is not recognised, and the message is skipped with
        // a warning.
        val action = ControlAction.fromRaw(command.action)
        if (action == null) {
            Log.w(TAG, "Unsupported WebSocket action: ${command.action}")
            return
        }

        when (action) {
            ControlAction.PLAY -> dispatchPayload(command.payload, PlayCommand.serializer()) { handler.onPlay(it) }
            // STOP ignores any payload sent with it.
            ControlAction.STOP -> handler.onStop()
            ControlAction.UPDATE -> dispatchPayload(command.payload, UpdateCommand.serializer()) { handler.onUpdate(it) }
            ControlAction.VPN_KILL_SWITCH -> dispatchPayload(
                command.payload,
                KillSwitchCommand.serializer(),
            ) { handler.onKillSwitch(it) }
            ControlAction.PLAYLISTS -> dispatchPayload(command.payload, PlaylistsCommand.serializer()) { handler.onPlaylists(it) }
            ControlAction.CREDENTIALS -> dispatchPayload(command.payload, CredentialsCommand.serializer()) { handler.onCredentials(it) }
        }
    }

    private suspend fun <T> dispatchPayload(
        payload: JsonObject?,
        serializer: KSerializer<T>,
        block: suspend (T) -> Unit,
    ) {
        // A command whose payload is missing never reaches the handler.
        if (payload == null) {
            Log.w(TAG, "Expected payload for command but none was provided")
            return
        }
        val command = try {
            json.decodeFromJsonElement(serializer, payload)
        } catch (serialization: SerializationException) {
            Log.e(TAG, "Failed to decode command payload", serialization)
            return
        }
        // The handler runs inside the session's own coroutine, so a slow handler delays reading
        // the next frame from that client.
        block(command)
    }

    companion object {
        private const val TAG = "ControlWebSocketServer"
        /**
         * For example, "control" becomes "/control", and a blank string becomes "/".
         */
        private fun normalizePath(path: String): String = when {
            path.isBlank() -> "/"
            path.startsWith("/") -> path
            else -> "/$path"
        }

        /**
         * Incoming commands may carry extra fields or lenient syntax. Outgoing messages include
         * fields that still hold their default values.
         */
        private val defaultJson: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }
    }
}
