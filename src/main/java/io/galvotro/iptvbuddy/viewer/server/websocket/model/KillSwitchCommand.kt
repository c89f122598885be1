/*
 * Serializable data holder that carries a single boolean kill switch value.
 */
package io.galvotro.iptvbuddy.viewer.server.websocket.model

import kotlinx.serialization.Serializable

@Serializable
data class KillSwitchCommand(val value: Boolean)
