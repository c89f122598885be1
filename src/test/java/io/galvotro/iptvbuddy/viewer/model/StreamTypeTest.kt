/*
 * Checks how StreamType reads loose text and how PlayCommand carries it in JSON: aliases map onto
 * the types, encoding writes the enum name, and an unknown type fails to decode.
 */
package io.galvotro.iptvbuddy.viewer.model

import io.galvotro.iptvbuddy.viewer.server.websocket.model.PlayCommand
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StreamTypeTest {
    @Test
    fun fromRawTakesAliasesIgnoringCaseAndSpaces() {
        val parsed = listOf(" live ", "Channel", "live_channel", "movie", "VOD", "series", "Episode", "serie", "radio", " ", null)
            .map { StreamType.fromRaw(it) }
        // Takes the first three constants in declaration order.
        val (live, vod, serie) = StreamType.values()
        assertEquals(listOf(live, live, live, vod, vod, serie, serie, serie, null, null, null), parsed)
    }

    @Test
    fun commandsDecodeAliasesEncodeNamesAndRejectUnknownTypes() {
        val command = Json.decodeFromString(PlayCommand.serializer(), """{"streamId":"1","streamType":"movie"}""")
        assertEquals(StreamType.VOD, command.streamType)
        // The alias read in is not kept; the enum name is written back.
        assertEquals("""{"streamId":"1","streamType":"VOD"}""", Json.encodeToString(PlayCommand.serializer(), command))
        assertThrows(SerializationException::class.java) {
            Json.decodeFromString(PlayCommand.serializer(), """{"streamType":"radio"}""")
        }
    }
}
