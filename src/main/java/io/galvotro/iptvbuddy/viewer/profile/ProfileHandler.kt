/*
 * Persists a server profile in private SharedPreferences and reads it back, trimming every string
 * both when saving and when loading. getProfile returns null unless the server, username and
 * password are all non-empty after trimming. A blank output format becomes null rather than making
 * the whole profile invalid.
 */
package io.galvotro.iptvbuddy.viewer.profile

import android.content.Context

object ProfileHandler {
    private const val PREFS_NAME = "viewer_profile"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"
    private const val KEY_OUTPUT_FORMAT = "output_format"

    fun getProfile(context: Context): ServerProfile? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val server = prefs.getString(KEY_SERVER_URL, null)?.trim().orEmpty()
        val username = prefs.getString(KEY_USERNAME, null)?.trim().orEmpty()
        val password = prefs.getString(KEY_PASSWORD, null)?.trim().orEmpty()
        val outputFormat = prefs.getString(KEY_OUTPUT_FORMAT, null)?.trim()

        // A stored value of "  " counts as missing, so a profile saved with a blank required field
        // reads back as null.
        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return null
        }
        return ServerProfile(
            serverUrl = server,
            username = username,
            password = password,
            outputFormat = outputFormat?.takeIf { it.isNotEmpty() }
        )
    }

    fun saveProfile(context: Context, profile: ServerProfile) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null output format is written as null, which getProfile later reads back as null;
        // apply reports no result or failure to the caller.
        prefs.edit()
            .putString(KEY_SERVER_URL, profile.serverUrl.trim())
            .putString(KEY_USERNAME, profile.username.trim())
            .putString(KEY_PASSWORD, profile.password.trim())
            .putString(KEY_OUTPUT_FORMAT, profile.outputFormat?.trim())
            .apply()
    }
}
