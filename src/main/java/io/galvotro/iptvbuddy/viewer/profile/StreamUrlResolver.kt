/*
 * Builds a stream address of the form base/type/username/password/id.ext from a profile. It
 * returns null when the profile is missing or incomplete, or when the id is blank. The extension
 * comes from the override, then the profile's output format, then the stream type's default.
 */
package io.galvotro.iptvbuddy.viewer.profile

import io.galvotro.iptvbuddy.viewer.model.StreamType

object StreamUrlResolver {
    fun build(
        profile: ServerProfile?,
        streamType: StreamType?,
        streamId: String?,
        extensionOverride: String? = null
    ): String? {
        if (profile == null || !profile.isComplete() || streamId.isNullOrBlank()) {
            return null
        }
        val baseUrl = profile.sanitizedServerUrl
        if (baseUrl.isEmpty()) {
            return null
        }
        // A null stream type falls back to LIVE, including its path segment and default extension.
        val type = streamType ?: StreamType.LIVE
        val candidate =
            sanitizeExtension(extensionOverride)
                ?: profile.normalizedOutputFormat
                ?: type.defaultExtension
        return buildString {
            append(baseUrl)
            if (!baseUrl.endsWith("/")) {
                append('/')
            }
            append(type.pathSegment)
            append('/')
            append(profile.username)
            append('/')
            append(profile.password)
            append('/')
            append(streamId.trim())
            // The candidate is sanitized again so that a leading dot in the profile format is
            // dropped, for example ".M3U8" becomes "m3u8" and ".m3u8" is appended.
            sanitizeExtension(candidate)?.takeIf { it.isNotBlank() }?.let { ext ->
                append('.')
                append(ext)
            }
        }
    }

    private fun sanitizeExtension(raw: String?): String? {
        if (raw == null) return null
        // removePrefix strips only one dot, so "..ts" becomes ".ts".
        val trimmed = raw.trim().removePrefix(".")
        return trimmed.takeIf { it.isNotBlank() }?.lowercase()
    }
}
