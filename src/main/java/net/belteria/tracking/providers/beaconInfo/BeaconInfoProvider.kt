/*
 * Turns each finished beacon scan into events. Seen beacons are matched to GIS records, nearest
 * first, and a BeaconUpdate goes out whenever that matched list changes. The nearest match then
 * yields a LocationUpdate when it differs from the last one. When matches vanish after a location
 * was known, a single LocationUnknown is sent. lastEvent backs currentLocation, and stop clears it
 * and lastMapped.
 */
package net.belteria.tracking.providers.beaconInfo

import net.belteria.common.util.Beacon
import net.belteria.common.util.BeaconScanner
import net.belteria.common.util.Context
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import net.belteria.tracking.providers.LocationProvider

class BeaconInfoProvider(

        context: Context,
        private val gisProvider: GisProvider,
        scanIntervalInSeconds: Int = 10

) : LocationProvider(), BeaconScanner.Listener {
    override val logTag: String = "BeaconInfo"
    private val scanner = BeaconScanner(UUIDs, this, context, scanIntervalInSeconds)
    private var lastEvent: Event = Event()
    private var lastMapped: List<Event.BeaconInfo>? = null
    override fun currentLocation() = lastEvent.location

    override fun start() {
        super.start()
        // If the scanner throws UnsupportedOperationException, the exception is swallowed and
        // isRunning stays false.
        try {
            if (isRunning) return
            scanner.start()
            isRunning = true
        } catch (e: UnsupportedOperationException) { }
    }

    override fun stop() {
        super.stop()
        scanner.stop()
        lastEvent = Event()
        lastMapped = null
        isRunning = false
    }


    override fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>) {
        // Beacons with no matching GIS record are dropped. Sorting first keeps the nearest matched
        // beacon at index 0, and getPosition relies on that.
        val mapped = beacons
            .sortedBy { it.distance }
            .mapNotNull { searchBeaconInfo(it) }

        if(mapped != lastMapped) {
            sendEvent(Event(action = Event.Action.BeaconUpdate, beaconInfo = mapped))
            lastMapped = mapped
        }

        if (mapped.isEmpty()) {
            if(beacons.isNotEmpty()) logger.debug { "Could not match any the following beacons: $beacons" }
            if (lastEvent.location != null) {
                sendEvent(Event(
                        action = Event.Action.LocationUnknown,
                        location = Event.Location(source = "beacon")
                ))
            }
            lastEvent = Event()
            return
        }

        val position = getPosition(mapped)
        if (position == null) {
            if (lastEvent.location != null) lastEvent = Event()
            return
        }

        val oldLastEvent = lastEvent
        lastEvent = Event(
                action = Event.Action.LocationUpdate,
                location = Event.Location(
                        wgs84 = position.coord.toWGS84().roundedValues(),
                        accuracy = position.distance!!.toInt(),
                        level = position.level,
                        source = "beacon"
                ),
                beaconInfo = mapped
        )

        if (oldLastEvent != lastEvent) sendEvent(lastEvent)
    }

    // Takes the nearest beacon and, if beacons span several levels, assigns it the level seen most often
    private fun getPosition(beacons: List<Event.BeaconInfo>): Event.BeaconInfo? {
        data class Data(val level: Int, val numBeacons: Int)

        if (beacons.isEmpty()) return null
        if (beacons.size == 1) return beacons.first()

        // Example: levels [1, 2, 2] give Data(2, 2) before Data(1, 1), so the nearest beacon,
        // which is on level 1, comes back with level 2. On a tie the nearest beacon's level wins,
        // because the sort is stable.
        return beacons
            .groupBy { it.level }
            .map { Data(it.key, it.value.size) }
            .sortedByDescending { it.numBeacons }
            .let {
                when(it.size) {
                    0 -> null
                    // All matched beacons share one level, so the nearest one is returned
                    // unchanged.
                    1 -> beacons.first()
                    else -> beacons.first().copy(level = it[0].level)
                }
            }
    }

    /**
     * Returns null when the GIS beacon provider has no record for this uuid, major and minor, and
     * that drops the beacon from the mapped list.
     */
    private fun searchBeaconInfo(beacon: Beacon): Event.BeaconInfo? {
        val gisBeacon = gisProvider.beaconProvider.find(beacon.uuid, beacon.major, beacon.minor)
                ?: return null

        return Event.BeaconInfo.fromGisBeacon(gisBeacon, beacon.distance)
    }
}
