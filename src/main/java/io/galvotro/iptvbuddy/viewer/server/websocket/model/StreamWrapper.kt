package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper around an optional [Stream].
 */
@Serializable
data class StreamWrapper(
    val stream: Stream? = null,
)
