/*
 * Builds an outgoing Bundle from the events collected so far, sending only what is new since the
 * previous bundle. getPackage slices the event list and the waypoints against the LastSentInfo
 * from the prior call. getBundleInfo wraps that slice with timestamps and keeps only the beacons,
 * logs and check-out entries inside its time range. The bundle is returned together with a new
 * LastSentInfo, which the caller must pass into the next call for the slicing to work.
 */
package net.belteria.tracking

import net.belteria.common.util.DateTime

internal class BundlePackager() {

    fun getPackage(
        tripId: String?,
        clientName: String?,
        organizationName: String?,
        events: List<Event>,
        beacons: List<Bundle.Beacon>,
        lastSentInfo: BundleBuilder.LastSentInfo?,
        additionalInfo: Bundle.AdditionalInfo? = null,
        sentTime: DateTime = DateTime(),
        logs: List<Bundle.LogEntry>? = null,
        properties: Map<String, String>? = null,
        checkOutInfo: List<Bundle.CheckOutInfo>?,
        validStopPredicate: (Event.StopInfo) -> Boolean = { true },
    ): Pair<Bundle, BundleBuilder.LastSentInfo>? {
        // Returns null when there is nothing to send: no events, or none added since the last
        // bundle, whose stored count leaves out its last event (see below).
        if (events.isEmpty()) return null
        if (lastSentInfo?.numEvents == events.size - 1) return null
        // Waypoints are rebuilt from the whole event list on each call, and the full list is
        // stored in the new LastSentInfo so the next call can compare against it.
        val validWaypoints = Bundle.WayPoint.fromEvents(events, validStopPredicate)
        val newValidWaypoints = getNewWaypoints(validWaypoints, lastSentInfo)
        // Starts at index numEvents, which is the previous call's last event, so consecutive
        // bundles share one event: 5 events and then 8 events give a first bundle of indices 0..4
        // and a second of 4..7.
        val sublist = if (lastSentInfo != null) events.subList(lastSentInfo.numEvents, events.size) else events
        val info = getBundleInfo(
            tripId = tripId,
            clientName = clientName,
            organizationName = organizationName,
            wayPoints = newValidWaypoints.takeIf { it.isNotEmpty() },
            events = sublist,
            beacons = beacons,
            additionalInfo = additionalInfo,
            sentTime = sentTime,
            logs = logs,
            checkOutInfo = checkOutInfo,
            properties = properties
        )

        val newLastSentInfo = BundleBuilder.LastSentInfo(
            numEvents = events.size - 1,
            waypoints = validWaypoints
        )
        return Pair(info, newLastSentInfo)
    }

    private fun getNewWaypoints(
        validWaypoints: List<Bundle.WayPoint>,
        lastSentInfo: BundleBuilder.LastSentInfo?
    ): List<Bundle.WayPoint> {
        if (validWaypoints.isEmpty()) return emptyList()
        if (lastSentInfo == null) return validWaypoints
        val prevWaypoints = lastSentInfo.waypoints
        if (prevWaypoints.isEmpty()) return validWaypoints
        // Keep everything from the first waypoint that differs from the previously sent ones
        var diverged = false
        // Compares position by position: previous [A, B] with new [A, B, C] gives [C]; new [A, X,
        // B] gives [X, B]; an unchanged list gives an empty result, which getPackage turns into
        // null.
        return validWaypoints.filterIndexed { index, waypoint ->
            if (diverged || prevWaypoints.getOrNull(index) != waypoint) {
                diverged = true
                true
            } else {
                false
            }
        }
    }

    private fun getBundleInfo(
        tripId: String?,
        clientName: String?,
        organizationName: String?,
        wayPoints: List<Bundle.WayPoint>?,
        events: List<Event>,
        beacons: List<Bundle.Beacon>,
        additionalInfo: Bundle.AdditionalInfo?,
        sentTime: DateTime,
        logs: List<Bundle.LogEntry>?,
        checkOutInfo: List<Bundle.CheckOutInfo>?,
        properties: Map<String, String>?,
    ): Bundle {

        // The time range runs from the first to the last event of the slice, and the filters below
        // keep entries whose datetime lies in it, both ends included.
        val timestamps = Bundle.Timestamps(
            begin = events.first().datetime,
            end = events.last().datetime,
            send = sentTime,
        )

        val client = clientName?.lowercase()
        val organization = organizationName?.lowercase()
        val relevantBeacons = beacons
            .filter { it.datetime >= timestamps.begin && it.datetime <= timestamps.end }
        val relevantLogs = logs?.filter { it.datetime >= timestamps.begin && it.datetime <= timestamps.end }
        val relevantCheckOutInfos = checkOutInfo?.filter { it.datetime >= timestamps.begin && it.datetime <= timestamps.end }

        return Bundle(
            tripId = tripId,
            clientName = client,
            organizationName = organization,
            timestamps = timestamps,
            wayPoints = wayPoints,
            beacons = relevantBeacons,
            additionalInfo = additionalInfo,
            rawData = events,
            logs = relevantLogs,
            checkOutInfo = relevantCheckOutInfos,
            properties = properties
        )
    }

}
