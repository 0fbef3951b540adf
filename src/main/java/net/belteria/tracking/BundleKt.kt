package net.belteria.tracking

import kotlin.math.abs
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.gisprovider.GisProvider

private const val BundleFormatVersion = "2"
internal val bundleLogger = Logging.logger("Bundle")
internal val builderLogger = Logging.logger("BundleBuilder")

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

fun Bundle.WayPoint.Companion.fromEvents(
    events: List<Event>,
    validStopPredicate: (Event.StopInfo) -> Boolean = { true }
): List<Bundle.WayPoint> {
    val filled = Event.createFilledSequence(events).toList()
    if (filled.none())
        return emptyList()
    // Index ranges of events that belong to one stop visit
    val stopFoundRanges = sequence {
        var stopFoundBegin: Int = -1
        filled.forEachIndexed { index, event ->
            when (event.action) {
                Event.Action.StopFound, Event.Action.Start -> {
                    if (event.stopInfo != null) {
                        // A new stop found while a range is open closes that range at this index,
                        // so the two ranges share this event.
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
                Event.Action.Stop -> {
                    if (event.stopInfo != null) {
                        if (stopFoundBegin != -1) {
                            // The open range ends before the Stop event, which then becomes its
                            // own single-event range.
                            yield(stopFoundBegin until index)
                            stopFoundBegin = -1
                        }
                        yield(index..index)
                    }
                }
                else -> {}
            }
        }
        if (stopFoundBegin != -1)
            // A range still open at the end runs to the last event.
            yield(stopFoundBegin until filled.size)
    }
    // Merges a range into the previous one when both refer to the same parent stop
    val filteredRanges = fun MutableList<IntRange>.(range: IntRange) {
        if (isEmpty()) {
            add(range)
            return
        }
        val last = last()
        val lastEvent = filled[last.first]
        val curEvent = filled[range.first]
        val lastStopInfo = lastEvent.stopInfo!!.first()
        // A range whose stops all fail the predicate is dropped, but the first range is always
        // kept because of the empty check above.
        if (!curEvent.stopInfo!!.any(validStopPredicate))
            return
        val validParentId = lastStopInfo.parentId ?: lastStopInfo.id
        if (curEvent.stopInfo.any { it.parentId ?: it.id == validParentId }) {
            when {
                curEvent.action == Event.Action.Stop -> {
                    // A Stop joins the previous range only when neither end of that range is a
                    // Stop.
                    if (lastEvent.action != Event.Action.Stop && filled[last.last].action != Event.Action.Stop) {
                        removeAt(lastIndex)
                        add(last.first..range.last)
                    }
                }
                // Same parent stop less than 600 datetime units after the previous range's start:
                // the ranges merge.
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
    val resultList = mutableListOf<IntRange>()
    stopFoundRanges.forEach { resultList.filteredRanges(it) }

    val vehicleInfos = vehiclesWithMinSeenMinutes(filled)

    fun Sequence<Event.VehicleInfo>.vehicles(): List<Bundle.Line> =
        filter { vehicleInfos.contains(it) }
            .filter { it.lineName != null && it.direction != null }
            .distinctBy { it.lineName to it.direction }
            .map { vehicleInfo ->
                Bundle.Line(vehicleInfo.lineName!!, vehicleInfo.direction!!, vehicleInfo.id)
            }
            .toList()

    return resultList.map { range ->
        val subList = filled.slice(range)
        val firstEvent = subList.first()
        val lastEvent = subList.last().let {
            when (it.action) {
                Event.Action.StopLost -> it
                // A single-event Stop range has no separate stop fix, so disappearTime and
                // locationDisappear stay null.
                Event.Action.Stop -> if (it != firstEvent) it else null
                else -> null
            }
        }


        // The id falls back to parentId, and parentId is kept only when it differs from the id.
        // Duplicate ids keep the first entry.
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

private fun vehiclesWithMinSeenMinutes(events: List<Event>): Set<Event.VehicleInfo> {
    var vehiclevisitDurations = mutableMapOf<Event.VehicleInfo, Double>()

    var lastVehicles = emptyList<Event.VehicleInfo>()
    for (event in events) {
        if (event.action != Event.Action.VehicleUpdate)
            continue
        for (vehicle in lastVehicles) {
            // A visit lasts from the vehicle's first sighting to the update after the last one that
            // lists it, and the longest span counts. For example, firstSeenAt 0 with the next
            // update at 90 gives 90, and an end at 150 gives 150.
            val diff = abs(vehicle.firstSeenAt - event.datetime)
            val vehicleSum = vehiclevisitDurations[vehicle] ?: 0.0;
            vehiclevisitDurations[vehicle] = maxOf(vehicleSum, diff)
        }
        lastVehicles = event.vehicleInfo ?: emptyList()
    }
    // This throws on an empty list, which the caller prevents by returning early.
    val endEvent = events.last()
    for (vehicle in lastVehicles) {
        val diff = abs(vehicle.firstSeenAt - endEvent.datetime)
        val vehicleSum = vehiclevisitDurations[vehicle] ?: 0.0;
        vehiclevisitDurations[vehicle] = maxOf(vehicleSum, diff)
    }

    // Keeps vehicles seen for more than 120 seconds.
    return vehiclevisitDurations.filterValues { it > 60 * 2 }.keys
}

/**
 * Drops leading items while the predicate holds. After the first miss, every later item is kept
 * unchecked.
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
