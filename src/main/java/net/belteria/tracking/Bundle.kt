/*
 * Defines the serializable trip bundle that is read and written as JSON through jsonNonstrict, and
 * builds its waypoints from recorded events. WayPoint.fromEvents takes the filled event list and
 * cuts it into index ranges, one per stop visit. It merges neighbouring ranges for the same parent
 * stop, then turns each range into a WayPoint. Stops come from the range's first event, and lines
 * are limited to vehicles that vehiclesWithMinSeenMinutes reports as seen long enough. The format
 * version and loggers are file-level values shared by these functions.
 */
package net.belteria.tracking

import kotlin.math.abs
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
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.DeviceInfo
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.gisprovider.GisProvider

@Serializable
data class Bundle(
    val tripId: String? = null,
    @Required
    val format: String? = BundleFormatVersion,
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
        /**
         * A null input gives null. Any exception from decoding, such as a missing format key or an
         * unknown action name, is logged and also gives null, so callers cannot tell bad JSON from
         * no JSON.
         */
        fun fromJson(json: String?): Bundle? {
            if(json == null) return null
            return try {
                jsonNonstrict.decodeFromString(serializer(), json)
            } catch (e: Exception) {
                bundleLogger.error(e) { "Could not create bundle from json" }
                null
            }
        }
    }

    /**
     * Encodes with the same jsonNonstrict instance that fromJson decodes with.
     */
    fun toJson(): String {
        return jsonNonstrict.encodeToString(serializer(), this)
    }

    /**
     * All three times are required and travel as ISO 8601 strings through
     * ISO8601DateTimeSerializer.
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

        /**
         * Uses only the same three fields as equals, so beacons that differ only in datetime hash
         * alike and collapse in sets and maps.
         */
        override fun hashCode(): Int {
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

    /**
     * action is written as its enum name string by ActionSerializer.
     */
    @Serializable
    data class CheckOutInfo(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val datetime: DateTime,
        val checkOutType: Int,
        val action: Action
    ) {
        /**
         * An empty companion that gives extension functions a CheckOutInfo.Companion receiver.
         */
        companion object

        @Serializable(with = ActionSerializer::class)
        enum class Action {
            Assist,
            CheckOut,
            Cancel
        }

        /**
         * Decoding uses valueOf, so the string must match an enum name exactly, case included. Any
         * other value throws IllegalArgumentException, which fromJson turns into null.
         */
        object ActionSerializer : KSerializer<Action> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CheckOutInfo.Action", PrimitiveKind.STRING)
            override fun deserialize(decoder: Decoder): Action {
                return Action.valueOf(decoder.decodeString())
            }

            override fun serialize(encoder: Encoder, value: Action) {
                encoder.encodeString(value.name)
            }
        }
    }
}

private const val BundleFormatVersion = "2"
internal val bundleLogger = Logging.logger("Bundle")
internal val builderLogger = Logging.logger("BundleBuilder")

/**
 * Fills the first seven constructor parameters by position, so deviceOS gets deviceInfo.name and
 * appName gets deviceInfo.appName. The lib and check-in fields stay null. Reordering
 * AdditionalInfo's parameters would silently shift these values.
 */
fun Bundle.AdditionalInfo.Companion.createWithContext(context: Context): Bundle.AdditionalInfo {
    val deviceInfo = DeviceInfo(context)
    val dataVersion = GisProvider(context).dataVersion
    return Bundle.AdditionalInfo(
        deviceInfo.name,
        deviceInfo.version,
        deviceInfo.deviceName,
        deviceInfo.deviceModel,
        deviceInfo.appVersion,
        dataVersion.name,
        deviceInfo.appName
    )
}

/**
 * validStopPredicate is only consulted while merging. A later range whose first event has no stop
 * passing it is dropped, but the first range is always kept.
 */
fun Bundle.WayPoint.Companion.fromEvents(
    events: List<Event>,
    validStopPredicate: (Event.StopInfo) -> Boolean = { true }
): List<Bundle.WayPoint> {
    val filled = Event.createFilledSequence(events).toList()
    // Returning early also keeps vehiclesWithMinSeenMinutes from calling last() on an empty list.
    if (filled.none())
        return emptyList()
    // Index ranges of events that belong to one stop visit
    val stopFoundRanges = sequence {
        // -1 marks that no range is open. Only events carrying stopInfo open or close ranges, so
        // every yielded range starts at such an event.
        var stopFoundBegin: Int = -1
        filled.forEachIndexed { index, event ->
            when (event.action) {
                // A new stop event closes the open range inclusively, so the boundary event
                // belongs to both ranges. For example, StopFound at 2 and StopFound at 6 give 2..6
                // and open a range at 6.
                Event.Action.StopFound, Event.Action.Start -> {
                    if (event.stopInfo != null) {
                        if (stopFoundBegin != -1)
                            yield(stopFoundBegin..index)
                        stopFoundBegin = index
                    }
                }
                Event.Action.StopLost -> {
                    if (event.stopInfo != null && stopFoundBegin != -1) {
                        yield(stopFoundBegin..index)
                        stopFoundBegin = -1
                    }
                }
                // A Stop closes the open range exclusively and forms its own one-event range. For
                // example, StopFound at 2 and Stop at 5 give 2..4 and 5..5.
                Event.Action.Stop -> {
                    if (event.stopInfo != null) {
                        if (stopFoundBegin != -1) {
                            yield(stopFoundBegin until index)
                            stopFoundBegin = -1
                        }
                        yield(index..index)
                    }
                }
                else -> {}
            }
        }
        // A range still open at the end runs to the last event.
        if (stopFoundBegin != -1)
            yield(stopFoundBegin until filled.size)
    }
    // Merges a range into the previous one when both refer to the same parent stop
    val addOrMergeRange = fun MutableList<IntRange>.(range: IntRange) {
        if (isEmpty()) {
            add(range)
            return
        }
        // Compares with the first event of the last kept range. The !! calls hold because every
        // range starts at an event with stopInfo.
        val last = last()
        val lastEvent = filled[last.first]
        val curEvent = filled[range.first]
        val lastStopInfo = lastEvent.stopInfo!!.first()
        if (!curEvent.stopInfo!!.any(validStopPredicate))
            return
        // The parent key is parentId, or id when there is no parent. The ranges match if any stop
        // of the current event shares that key.
        val validParentId = lastStopInfo.parentId ?: lastStopInfo.id
        if (curEvent.stopInfo.any { it.parentId ?: it.id == validParentId }) {
            when {
                // A Stop range is merged only when neither the first nor the last event of the
                // previous range is a Stop. Otherwise it is not added at all.
                curEvent.action == Event.Action.Stop -> {
                    if (lastEvent.action != Event.Action.Stop && filled[last.last].action != Event.Action.Stop) {
                        removeAt(lastIndex)
                        add(last.first..range.last)
                    }
                }
                // Same-parent ranges whose first events are under 600 apart are joined. For
                // example, 1000 and 1400 give a difference of 400, so last.first..range.last
                // replaces the previous range.
                curEvent.datetime - lastEvent.datetime < 600.0 -> {
                    removeAt(lastIndex)
                    add(last.first..range.last)
                }
                else -> add(range)
            }
        } else {
            add(range)
        }

    }
    val mergedRanges = mutableListOf<IntRange>()
    stopFoundRanges.forEach { mergedRanges.addOrMergeRange(it) }

    // Computed once over the whole filled list, not per range.
    val vehicleInfos = vehiclesWithMinSeenMinutes(filled)

    // Keeps only long-seen vehicles that have both lineName and direction, one Line per (line,
    // direction) pair. The first vehicle's id wins.
    fun Sequence<Event.VehicleInfo>.vehicles(): List<Bundle.Line> =
        filter { vehicleInfos.contains(it) }
            .filter { it.lineName != null && it.direction != null }
            .distinctBy { it.lineName to it.direction }
            .map { vehicleInfo ->
                Bundle.Line(vehicleInfo.lineName!!, vehicleInfo.direction!!, vehicleInfo.id)
            }
            .toList()

    return mergedRanges.map { range ->
        val subList = filled.slice(range)
        val firstEvent = subList.first()
        // A range ending at a StopFound or Start boundary, or a trailing range, has no disappear
        // event, so both disappear fields are null.
        val lastEvent = subList.last().let {
            when (it.action) {
                Event.Action.StopLost -> it
                // A single-event Stop range has no separate stop fix, so disappearTime and
                // locationDisappear stay null.
                Event.Action.Stop -> if (it != firstEvent) it else null
                else -> null
            }
        }


        // Stops come only from the first event of the range. id falls back to parentId, and
        // parentId is dropped when it equals id. Duplicates by id keep the first.
        val stops = firstEvent.stopInfo!!
            .groupBy { it.parentId }
            .map { (_, list) ->
                list.map {
                    val id = it.id ?: it.parentId!!
                    Bundle.Stop(
                        name = it.parentName ?: it.name!!,
                        id = id,
                        parentId = it.parentId.takeIf { parentId -> parentId != id },
                        omc = it.omc,
                        level = it.level,
                        distance = it.distance,
                        zones = it.nets?.map { net -> Bundle.Stop.Zone(net.name, net.zones) }
                    )
                }
            }.flatten().distinctBy { it.id }

        Bundle.WayPoint(
            appearTime = firstEvent.datetime,
            disappearTime = lastEvent?.datetime,
            locationAppear = firstEvent.location,
            locationDisappear = lastEvent?.location,
            stops = stops,
            lines = subList.asSequence()
                .mapNotNull { it.vehicleInfo }
                .flatten()
                .vehicles()
        )
    }
}

/**
 * Only VehicleUpdate events count. Vehicles listed in one update are measured from their
 * firstSeenAt up to the next update. After the loop, the last update's vehicles are measured up to
 * the final event of any action. The list must not be empty.
 */
private fun vehiclesWithMinSeenMinutes(events: List<Event>): Set<Event.VehicleInfo> {
    var vehicleVisitDurations = mutableMapOf<Event.VehicleInfo, Double>()

    var lastVehicles = emptyList<Event.VehicleInfo>()
    for (event in events) {
        if (event.action != Event.Action.VehicleUpdate)
            continue
        for (vehicle in lastVehicles) {
            // A visit lasts from the vehicle's first sighting to the update after the last one that
            // lists it, and the longest span counts. For example, firstSeenAt 0 with the next
            // update at 90 gives 90, and an end at 150 gives 150.
            val diff = abs(vehicle.firstSeenAt - event.datetime)
            val longestVisit = vehicleVisitDurations[vehicle] ?: 0.0
            vehicleVisitDurations[vehicle] = maxOf(longestVisit, diff)
        }
        lastVehicles = event.vehicleInfo ?: emptyList()
    }
    val endEvent = events.last()
    for (vehicle in lastVehicles) {
        val diff = abs(vehicle.firstSeenAt - endEvent.datetime)
        val longestVisit = vehicleVisitDurations[vehicle] ?: 0.0
        vehicleVisitDurations[vehicle] = maxOf(longestVisit, diff)
    }

    // Keeps vehicles seen for more than 120 seconds.
    return vehicleVisitDurations.filterValues { it > 60 * 2 }.keys
}

/**
 * Like dropWhile, but the predicate also receives the index. Once it returns false, that item and
 * all later ones are kept without calling it again. For example, [5, 6, 1, 7] with item > 4 gives
 * [1, 7], and an empty input gives an empty list.
 */
fun <T> Iterable<T>.dropWhileIndexed(predicate: (T, Int) -> Boolean): List<T> {
    var ready = false;
    val list = ArrayList<T>()
    for ((index, item) in this.withIndex()) {
        if (ready) {
            list.add(item)
            continue
        }
        if (!predicate(item, index)) {
            list.add(item)
            ready = true
        }
    }
    return list
}
