/*
 * Serializable description of a related stream; each field defaults to null when its key is
 * absent.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * streamId and streamType read the snake_case keys stream_id and stream_type.
 */
@Serializable
data class RelatedStream(
    @SerialName("stream_id")
    val streamId: String? = null,
    val name: String? = null,
    val normalizedName: String? = null,
    @SerialName("stream_type")
    val streamType: String? = null,
)
