package net.belteria.tracking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict

@Serializable
data class Bundle(
    val tripId: String? = null,
    @Required
    val format: String? = "2",
    val packageId: String? = null,
    val clientName: String? = null,
    val organizationName: String? = null,
    val timestamps: Timestamps? = null,
    val wayPoints: List<WayPoint>? = null,
    val beacons: List<Beacon>? = null, // beacon scans
    val additionalInfo: AdditionalInfo? = null,
    val rawData: List<Event>? = null,
    val logs: List<LogEntry>? = null,
    val checkOutInfo: List<CheckOutInfo>? = null,
    val properties: Map<String, String>? = null,
) {

    companion object {
        fun fromJson(json: String?): Bundle? {
            if(json == null) return null
            return try {
                // Any decoding error, including a missing required field or an unknown action
                // name, is logged and turns into null, so callers cannot tell bad JSON apart from
                // a null argument.
                jsonNonstrict.decodeFromString(serializer(), json)
            } catch (e: Exception) {
                bundleLogger.error(e) { "Could not create bundle from json" }
                null
            }
        }
    }

    fun toJson(): String {
        return jsonNonstrict.encodeToString(serializer(), this)
    }

    /**
     * All three times are required, so a Timestamps object missing any of them fails decoding.
     */
    @Serializable
    data class Timestamps(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val begin: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val end: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val send: DateTime,
    )

    @Serializable
    data class Beacon(
        val uuid: String,
        val major: Int,
        val minor: Int,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val datetime: DateTime
    ) {
        // Beacons are identified by uuid, major and minor only; the scan time is ignored
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Beacon) return false
            if (uuid != other.uuid) return false
            if (major != other.major) return false
            return minor == other.minor
        }

        override fun hashCode(): Int {
            // Hashes only the fields that equals compares, so repeated scans of the same beacon
            // land in one set or map entry.
            return (uuid.hashCode() * 31 + major) * 31 + minor
        }
    }

    @Serializable
    data class Stop(
        @Transient val name: String? = null,
        val id: String,
        val parentId: String? = null,
        val omc: Int = 0,
        val level: Int? = null,
        val distance: Double? = null,
        val zones: List<Zone>? = null
    ) {
        @Serializable
        data class Zone(
            val name: String,
            val zones: List<Int>
        )
    }

    @Serializable
    data class Line(
        val line: String,
        val direction: String,
        val id: String? = null,
    )

    @Serializable
    data class WayPoint(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val appearTime: DateTime? = null,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val disappearTime: DateTime? = null,
        val locationAppear: Event.Location? = null,
        val locationDisappear: Event.Location? = null,
        val stops: List<Stop>? = null,
        val lines: List<Line>? = null,
    )

    @Serializable
    data class AdditionalInfo(
        val deviceOS: String? = null,
        val deviceVersion: String? = null,
        val deviceName: String? = null,
        val deviceModel: String? = null,
        val appVersion: String? = null,
        val dataVersion: String? = null,
        val appName: String? = null,
        val libName: String? = null,
        val libVersion: String? = null,
        val checkInStopId: String? = null,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val checkInTime: DateTime? = null,
        @Serializable(with = CoordinateSerializer::class)
        val checkInWgs84: Coordinate? = null,
    )

    @Serializable
    data class LogEntry(
        val text: String,
        val lvl: Int,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val datetime: DateTime,
    )

    @Serializable
    data class CheckOutInfo(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val datetime: DateTime,
        val checkOutType: Int,
        val action: Action
    ) {
        companion object

        /**
         * Actions travel as their exact constant names, so renaming a constant changes the JSON
         * and stops older data from decoding.
         */
        @Serializable(with = ActionSerializer::class)
        enum class Action {
            Assist,
            CheckOut,
            Cancel
        }

        object ActionSerializer : KSerializer<Action> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CheckOutInfo.Action", PrimitiveKind.STRING)
            override fun deserialize(decoder: Decoder): Action {
                // valueOf is case-sensitive and throws on any name that is not a constant, which
                // makes the whole Bundle fail to decode.
                return Action.valueOf(decoder.decodeString())
            }

            override fun serialize(encoder: Encoder, value: Action) {
                encoder.encodeString(value.name)
            }
        }
    }
}
