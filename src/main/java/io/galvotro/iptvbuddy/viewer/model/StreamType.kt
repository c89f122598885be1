/*
 * Defines the three stream kinds, each with a URL path segment and an optional default file
 * extension, and serializes them as plain strings. Encoding writes the enum name, while decoding
 * accepts looser spellings through fromRaw and throws a SerializationException for anything it
 * does not recognise.
 */
package io.galvotro.iptvbuddy.viewer.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = StreamType.Serializer::class)
enum class StreamType(val pathSegment: String, val defaultExtension: String?) {
    LIVE("live", "ts"),
    VOD("movie", null),
    SERIE("series", null);

    object Serializer : KSerializer<StreamType> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("StreamType", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: StreamType) {
            // Writes the name, so output is always LIVE, VOD or SERIE, each of which fromRaw reads
            // back.
            encoder.encodeString(value.name)
        }

        override fun deserialize(decoder: Decoder): StreamType {
            val raw = decoder.decodeString()
            return fromRaw(raw) ?: throw SerializationException(
                "Unsupported stream type: $raw. Allowed values are LIVE, VOD, SERIE."
            )
        }
    }

    companion object {
        /**
         * Input is trimmed and upper-cased first, so " movie " becomes MOVIE and maps to VOD; null
         * or unknown input yields null.
         */
        fun fromRaw(raw: String?): StreamType? = when (raw?.trim()?.uppercase()) {
            "LIVE", "LIVE_CHANNEL", "CHANNEL" -> LIVE
            "VOD", "MOVIE" -> VOD
            "SERIE", "SERIES", "EPISODE" -> SERIE
            else -> null
        }
    }
}
