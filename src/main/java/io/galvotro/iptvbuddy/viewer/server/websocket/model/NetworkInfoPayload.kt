/*
 * Serializable network details: an external address, whether a VPN is used, and a version code.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkInfoPayload(
    val externalAddress: String,
    val usesVpn: Boolean,
    val versionCode: Int,
)
