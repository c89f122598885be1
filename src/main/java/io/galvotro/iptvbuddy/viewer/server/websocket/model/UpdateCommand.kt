/*
 * Serializable websocket message model carrying a single required URL string.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCommand(
    val url: String,
)
