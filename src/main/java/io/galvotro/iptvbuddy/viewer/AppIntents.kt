/*
 * Holds the string constants used as intent action names and extra keys. Each one is built from a
 * single shared prefix plus ".action." or ".extra." and an upper-case name, so every key sits in
 * the same namespace. The actions cover playlist updates, player start and stop, and server,
 * kill-switch and VPN status. The extras carry counts, running and active flags, an IP, a URL and
 * stream details.
 */
package io.galvotro.iptvbuddy.viewer

object AppIntents {
    /**
     * The prefix is private and const, so each template below is resolved at compile time and
     * every key is itself a compile-time constant, usable in `when` branches and annotations.
     */
    private const val PREFIX = "io.galvotro.iptvbuddy.viewer"
    const val ACTION_PLAYLISTS_UPDATED = "$PREFIX.action.PLAYLISTS_UPDATED"
    const val EXTRA_PLAYLIST_COUNT = "$PREFIX.extra.PLAYLIST_COUNT"
    const val ACTION_PLAYER_STARTING = "$PREFIX.action.PLAYER_STARTING"
    const val ACTION_STOP_PLAYER = "$PREFIX.action.STOP_PLAYER"
    const val ACTION_SERVER_STATUS_CHANGED = "$PREFIX.action.SERVER_STATUS_CHANGED"
    const val EXTRA_HTTP_RUNNING = "$PREFIX.extra.HTTP_RUNNING"
    const val EXTRA_WEBSOCKET_RUNNING = "$PREFIX.extra.WEBSOCKET_RUNNING"
    const val ACTION_KILL_SWITCH_CHANGED = "$PREFIX.action.KILL_SWITCH_CHANGED"
    const val EXTRA_KILL_SWITCH_ACTIVE = "$PREFIX.extra.KILL_SWITCH_ACTIVE"
    const val ACTION_VPN_STATUS_CHANGED = "$PREFIX.action.VPN_STATUS_CHANGED"
    const val EXTRA_IP = "$PREFIX.extra.IP"
    const val EXTRA_VPN_ACTIVE = "$PREFIX.extra.VPN_ACTIVE"
    const val EXTRA_STREAM_TYPE = "$PREFIX.extra.STREAM_TYPE"
    const val EXTRA_STREAM_ID = "$PREFIX.extra.STREAM_ID"
    const val EXTRA_STREAM_NAME = "$PREFIX.extra.STREAM_NAME"
    const val EXTRA_STREAM_EXTENSION = "$PREFIX.extra.STREAM_EXTENSION"
    const val EXTRA_START_POSITION_MS = "$PREFIX.extra.START_POSITION_MS"
    const val EXTRA_STREAM_DURATION_MS = "$PREFIX.extra.STREAM_DURATION_MS"
    const val EXTRA_URL = "$PREFIX.extra.URL"
}
