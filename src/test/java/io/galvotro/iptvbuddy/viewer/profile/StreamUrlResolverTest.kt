/*
 * Checks how StreamUrlResolver builds base/type path/username/password/id.extension from a profile
 * with padded fields, and that it returns null without a complete profile or a stream id.
 */
package io.galvotro.iptvbuddy.viewer.profile

import io.galvotro.iptvbuddy.viewer.model.StreamType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreamUrlResolverTest {
    /**
     * Trimming the spaces and trailing slashes of the server URL gives base; the output format is
     * trimmed and lower-cased to m3u8.
     */
    private val profile = ServerProfile(" http://iptv.test:8000// ", "user", "secret", outputFormat = " M3U8 ")
    private val base = "http://iptv.test:8000"

    @Test
    fun extensionComesFromTheOverrideThenTheOutputFormatThenTheTypesDefault() {
        assertEquals("$base/live/user/secret/7.mp4", StreamUrlResolver.build(profile, StreamType.LIVE, " 7 ", " .MP4"))
        assertEquals("$base/series/user/secret/7.m3u8", StreamUrlResolver.build(profile, StreamType.SERIE, "7", " "))
        val plain = profile.copy(outputFormat = "  ")
        // A null type builds the live path, and with neither override nor output format the
        // extension is ts.
        assertEquals("$base/live/user/secret/7.ts", StreamUrlResolver.build(plain, null, "7"))
        // An override of just a dot leaves no extension and no dot.
        assertEquals("$base/movie/user/secret/7", StreamUrlResolver.build(plain, StreamType.VOD, "7", "."))
    }

    @Test
    fun noUrlWithoutACompleteProfileOrAStreamId() {
        assertNull(StreamUrlResolver.build(null, StreamType.LIVE, "7"))
        assertNull(StreamUrlResolver.build(profile.copy(password = " "), StreamType.LIVE, "7"))
        assertNull(StreamUrlResolver.build(profile, StreamType.LIVE, " "))
        assertNull(StreamUrlResolver.build(profile.copy(serverUrl = "///"), StreamType.LIVE, "7"))
    }
}
