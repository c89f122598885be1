/*
 * Immutable snapshot of whether the HTTP and websocket servers run.
 */
package io.galvotro.iptvbuddy.viewer.service

data class ServerStatus(
    val httpRunning: Boolean,
    val websocketRunning: Boolean,
)
