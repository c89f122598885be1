package io.galvotro.iptvbuddy.viewer.server.websocket

/**
 * Configuration for the control WebSocket server.
 *
 * @property host The host address to bind to. Default "127.0.0.1".
 * @property port The port to listen on
 * @property paths WebSocket paths to accept connections on.
 *                 Default: ["/", "/control"]
 */
data class ControlWebSocketServerConfig(
    val host: String = "127.0.0.1",
    val port: Int,
    val paths: Set<String> = setOf("/", "/control"),
)
