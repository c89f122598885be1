package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable

/**
 * Command that carries a list of playlists.
 */
@Serializable
data class PlaylistsCommand(
    val playlists: List<Playlist> = emptyList()
)
