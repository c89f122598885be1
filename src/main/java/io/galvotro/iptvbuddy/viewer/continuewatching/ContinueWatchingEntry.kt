/*
 * Stores one stream's resume record under short serialized keys, and works out the playback time
 * left from its saved position and duration.
 */
package io.galvotro.iptvbuddy.viewer.continuewatching

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingEntry(
    @SerialName("id") val streamId: String? = null,
    @SerialName("url") val streamUrl: String? = null,
    @SerialName("name") val streamName: String? = null,
    @SerialName("icon") val streamIcon: String? = null,
    @SerialName("type") val streamType: String? = null,
    @SerialName("resumeMs") val resumePositionMs: Long = 0L,
    @SerialName("durationMs") val durationMs: Long = 0L,
    @SerialName("extension") val streamExtension: String? = null,
    @SerialName("updatedAt") val updatedAtMs: Long = 0L
) {
    val remainingMs: Long?
        get() {
            if (durationMs <= 0L || resumePositionMs <= 0L) return null
            // For example, duration 60000 and resume 45000 give 15000; a resume past the duration
            // gives 0.
            return (durationMs - resumePositionMs).coerceAtLeast(0L)
        }
}
