/*
 * Holds connection credentials and an optional output format, with derived views that trim, strip
 * slashes and lowercase values for URL building.
 */
package io.galvotro.iptvbuddy.viewer.profile

data class ServerProfile(
    val serverUrl: String,
    val username: String,
    val password: String,
    val outputFormat: String? = null
) {
    fun isComplete(): Boolean =
        serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    val sanitizedServerUrl: String
        get() = serverUrl.trim().trimEnd('/')

    val normalizedOutputFormat: String?
        get() = outputFormat?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.lowercase()
}
