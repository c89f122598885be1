package io.galvotro.iptvbuddy.viewer.server.http

/**
 * Wrapper around the lifecycle operations of the backing proxy server.
 */
class ProxyServerManager(
    private val config: ProxyServerConfig,
) {
    /**
     * One server per manager, bound to the config given at construction; start and stop delegate
     * to it.
     */
    private val server = HttpProxyServer(config)

    /**
     * Starts the local proxy server, blocking the caller if [wait] is true.
     */
    fun start(wait: Boolean = false) {
        server.start(wait = wait)
    }

    /**
     * Shuts down the server.
     */
    fun stop(gracePeriodMillis: Long = 1_000, timeoutMillis: Long = 5_000) {
        server.stop(gracePeriodMillis, timeoutMillis)
    }
}
