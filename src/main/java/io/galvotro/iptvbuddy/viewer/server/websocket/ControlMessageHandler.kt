package io.galvotro.iptvbuddy.viewer.server.websocket

import io.galvotro.iptvbuddy.viewer.server.websocket.model.CredentialsCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.KillSwitchCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.NetworkInfoPayload
import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlayCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlaylistsCommand
import io.galvotro.iptvbuddy.viewer.server.websocket.model.UpdateCommand

/**
 * Handler interface for control messages received from WebSocket clients.
 *
 * Implement this interface to receive callbacks when a remote
 * control client sends commands to this device.
 */
interface ControlMessageHandler {
    /**
     * Called when a play command is received.
     *
     * @param request The play command
     */
    suspend fun onPlay(request: PlayCommand)

    /**
     * Called when a stop command is received.
     */
    suspend fun onStop()

    /**
     * Called when an update command is received.
     *
     * @param request The update command
     */
    suspend fun onUpdate(request: UpdateCommand)

    /**
     * Called when a VPN kill switch command is received.
     */
    suspend fun onKillSwitch(request: KillSwitchCommand)

    /**
     * Called when a playlists command is received.
     */
    suspend fun onPlaylists(request: PlaylistsCommand)

    /**
     * Called when a credentials command is received.
     */
    suspend fun onCredentials(request: CredentialsCommand)

    /**
     * Returns current network information to send to the client.
     */
    suspend fun resolveNetworkInfo(): NetworkInfoPayload
}
