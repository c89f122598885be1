/*
 * Starts and stops the HTTP proxy and the WebSocket control server as one unit, and forwards
 * network-info broadcasts to the control server. start brings up the proxy before the control
 * server. stop shuts them down in the reverse order, passing the same grace period and timeout to
 * each server in turn.
 */
package io.galvotro.iptvbuddy.viewer.server

import io.galvotro.iptvbuddy.viewer.server.http.HttpProxyServer
import io.galvotro.iptvbuddy.viewer.server.http.ProxyServerConfig
import io.galvotro.iptvbuddy.viewer.server.websocket.ControlMessageHandler
import io.galvotro.iptvbuddy.viewer.server.websocket.ControlWebSocketServer
import io.galvotro.iptvbuddy.viewer.server.websocket.ControlWebSocketServerConfig
import io.galvotro.iptvbuddy.viewer.server.websocket.model.NetworkInfoPayload

/**
 * Aggregates the HTTP proxy server and the WebSocket control server into a single API surface.
 */
class UnifiedServerManager(
    proxyConfig: ProxyServerConfig,
    webSocketConfig: ControlWebSocketServerConfig,
    handler: ControlMessageHandler
) {
    private val httpServer = HttpProxyServer(proxyConfig)
    private val webSocketServer = ControlWebSocketServer(webSocketConfig, handler)

    /**
     * The wait flag is passed only to the WebSocket server; the HTTP server's start call ignores
     * it.
     */
    fun start(wait: Boolean = false) {
        httpServer.start()
        webSocketServer.start(wait = wait)
    }

    fun stop(gracePeriodMillis: Long = 1_000, timeoutMillis: Long = 5_000) {
        webSocketServer.stop(gracePeriodMillis, timeoutMillis)
        httpServer.stop(gracePeriodMillis, timeoutMillis)
    }

    fun broadcastNetworkInfo(payload: NetworkInfoPayload) {
        webSocketServer.broadcastNetworkInfo(payload)
    }
}
