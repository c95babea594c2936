package fr.melsato.numers.data

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes [Instant] as an ISO-8601 UTC string. Always writes
 *  `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`; on read accepts the standard ISO instant form
 *  as well as the literal-`Z` patterns with or without milliseconds. */
object InstantSerializer : KSerializer<Instant> {

    /**
     * The zone is required: formatting an Instant without one throws, since the pattern needs
     * calendar fields.
     */
    private val withFraction = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    private val withoutFraction = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withZone(ZoneOffset.UTC)

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Output is truncated to milliseconds, so an Instant with nanoseconds does not round-trip
        // exactly.
        encoder.encodeString(withFraction.format(value))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val raw = decoder.decodeString()
        return parse(raw)
    }

    fun parse(raw: String): Instant {
        // Try the standard ISO instant parser first.
        try {
            // Instant.parse accepts any fraction length and a bare Z, so most inputs end here; the
            // fixed patterns below only cover what it rejects.
            return Instant.parse(raw)
        } catch (_: DateTimeParseException) { /* fall through */ }
        // Fallback: the fixed UTC patterns, with then without milliseconds.
        return try {
            Instant.from(withFraction.parse(raw))
        } catch (_: DateTimeParseException) {
            // A failure here propagates as DateTimeParseException, so a string matching none of
            // the three forms fails deserialization.
            Instant.from(withoutFraction.parse(raw))
        }
    }
}
