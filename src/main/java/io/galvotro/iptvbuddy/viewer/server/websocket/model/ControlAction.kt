package io.galvotro.iptvbuddy.viewer.server.websocket.model

import java.util.Locale

/**
 * All known control actions.
 *
 * Use [ControlAction.fromRaw] to safely parse an action string from a [ControlCommand].
 */
enum class ControlAction {
    PLAY, STOP, UPDATE, VPN_KILL_SWITCH, PLAYLISTS, CREDENTIALS;

    companion object {
        /**
         * Safely parses an action string to a [ControlAction].
         *
         * Matching is case-insensitive. Returns null for unrecognized actions.
         *
         * @param action The raw action string from a [ControlCommand]
         * @return The corresponding [ControlAction], or null if unrecognized
         */
        fun fromRaw(action: String): ControlAction? {
            return try {
                // Locale.ROOT keeps uppercasing independent of the device locale, so an action
                // such as "vpn_kill_switch" still maps to VPN_KILL_SWITCH on any locale. Trimming
                // lets " play " match PLAY.
                valueOf(action.trim().uppercase(Locale.ROOT))
            } catch (_: IllegalArgumentException) {
                // An unknown, empty or blank action yields null rather than an exception.
                null
            }
        }
    }
}
