package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A playlist entry; keys mirror [RelatedStream], and all fields default so missing keys decode.
 */
@Serializable
data class Stream(
    @SerialName("stream_id")
    val streamId: String? = null,
    val name: String? = null,
    @SerialName("stream_type")
    val streamType: String? = null,
    val extension: String? = null,
    @SerialName("related_streams")
    val relatedStreams: List<RelatedStream> = emptyList(),
)
