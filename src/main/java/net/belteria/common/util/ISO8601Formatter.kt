/*
 * Formats and parses DateTime as ISO 8601 strings. It also lets kotlinx.serialization encode
 * DateTime fields as those strings, through the serializer below.
 */
package net.belteria.common.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ISO8601Formatter {
    /**
     * UTC with a trailing 'Z', e.g. "2024-05-01T10:15:30.250Z".
     */
    fun format(dateTime: DateTime): String = dateTimeToISO8601(dateTime)

    /**
     * Null for a null or unparseable string.
     */
    fun parse(string: String?): DateTime? = string?.let { dateTimeFromISO8601(it) }
}

/**
 * Writes a DateTime as its ISO 8601 string.
 */
object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    /**
     * Declared as a primitive string, so formats such as JSON write a plain string rather than an
     * object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("net.belteria.common.util.DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) {
        encoder.encodeString(ISO8601Formatter.format(value))
    }

    override fun deserialize(decoder: Decoder): DateTime {
        val string = decoder.decodeString()
        // A string the parser rejects fails decoding with a SerializationException that quotes it,
        // instead of yielding null.
        return ISO8601Formatter.parse(string)
            ?: throw SerializationException("Not an ISO 8601 date: '$string'")
    }
}
