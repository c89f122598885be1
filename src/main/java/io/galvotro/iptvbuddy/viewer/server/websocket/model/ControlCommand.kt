package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Command message received from a remote control client.
 *
 * The [action] field determines which [payload] fields are relevant.
 *
 * @property action The action to perform (play, stop, update, vpn_kill_switch, playlists, credentials)
 * @property payload Optional JSON object containing action-specific parameters
 */
@Serializable
data class ControlCommand(
    val action: String,
    val payload: JsonObject? = null,
)
