/*
 * Serializable message that pairs a type tag, which defaults to NETWORK_INFO, with its payload.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkInfoMessage(
    val type: String = "NETWORK_INFO",
    val payload: NetworkInfoPayload,
)
