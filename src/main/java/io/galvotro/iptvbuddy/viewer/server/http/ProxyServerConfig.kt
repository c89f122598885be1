package io.galvotro.iptvbuddy.viewer.server.http

/**
 * Configuration for the local proxy server.
 */
data class ProxyServerConfig(
    /** Network interface to listen on. Defaults to the loopback interface. */
    val host: String = "127.0.0.1",
    /** TCP port that the proxy server should bind. */
    val port: Int,
    /** Web origins allowed to call the proxy; none by default. */
    val allowedOrigins: List<String> = emptyList(),
)
