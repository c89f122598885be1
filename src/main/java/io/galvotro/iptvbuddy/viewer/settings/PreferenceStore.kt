package io.galvotro.iptvbuddy.viewer.settings

import android.content.Context
import androidx.core.content.edit

/**
 * Simple preference store for viewer-specific settings.
 * Uses SharedPreferences for persistent storage.
 */
object PreferenceStore {
    /**
     * Renaming this file name or key orphans any stored value, so the kill switch would read as
     * inactive.
     */
    private const val PREFS_NAME = "viewer_preferences"
    private const val KEY_KILL_SWITCH_ACTIVE = "kill_switch_active"

    /**
     * Checks if the kill switch is currently active.
     *
     * @param context Context used to access the preferences
     * @return true if kill switch is active, false if it is inactive or was never set
     */
    fun isKillSwitchActive(context: Context): Boolean {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields false, so a fresh install starts with the kill switch off.
        return prefs.getBoolean(KEY_KILL_SWITCH_ACTIVE, false)
    }

    /**
     * Sets the kill switch state.
     *
     * @param context Context used to access the preferences
     * @param active true to activate kill switch, false to deactivate
     */
    fun setKillSwitchActive(context: Context, active: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The edit extension applies asynchronously, so a read right after may still race the disk
        // write but sees the in-memory value.
        prefs.edit { putBoolean(KEY_KILL_SWITCH_ACTIVE, active) }
    }
}
