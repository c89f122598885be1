/*
 * Describes a serializable request to play one stream; every field defaults to null, so messages
 * missing keys still decode.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import io.galvotro.iptvbuddy.viewer.model.StreamType
import kotlinx.serialization.Serializable

@Serializable
data class PlayCommand(
    val streamId: String? = null,
    val streamType: StreamType? = null,
    val name: String? = null,
    val extension: String? = null
)
