/*
 * Describes a serializable playlist of wrapped streams; id maps to the "uuid" key, and missing
 * streams decode as an empty list.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    @SerialName("uuid")
    val id: String? = null,
    val name: String? = null,
    val streams: List<StreamWrapper> = emptyList()
)
