/*
 * Holds credentials from a control client; the JSON key "url" maps to serverUrl, and outputFormat
 * defaults to null when absent.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server credentials sent by a remote control client.
 */
@Serializable
data class CredentialsCommand(
    @SerialName("url")
    val serverUrl: String,
    val username: String,
    val password: String,
    val outputFormat: String? = null,
) {
    /**
     * Whitespace-only fields count as missing, and outputFormat is not checked.
     */
    fun isComplete(): Boolean = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
