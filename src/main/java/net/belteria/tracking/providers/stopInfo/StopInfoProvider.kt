/*
 * Turns location updates from a LocationProvider into StopFound, StopUpdate and StopLost events,
 * and keeps the currently snapped stop in snappedStopInfo. GPS fixes are matched against nearby
 * stop areas from the GisProvider, and beacon fixes are matched by the first beacon's area id.
 * Every send method also updates snappedStopInfo, so each later decision compares against the last
 * stop that was announced. When configured, a StopFound also starts a deadline timer that reads
 * lastLocation and emits StopLost once that location grows older than the configured timeout.
 * start registers this object as a listener, and stop unregisters it and clears all of this state.
 */
package net.belteria.tracking.providers.stopInfo

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.DateTime
import net.belteria.common.util.concurrent.Timer
import net.belteria.gisprovider.GisProvider
import net.belteria.gisprovider.stops.StopSearchResult
import net.belteria.tracking.Event
import net.belteria.tracking.providers.LocationProvider
import net.belteria.tracking.providers.Provider
import net.belteria.tracking.util.toEventStopInfo
import net.belteria.tracking.util.toEventStopInfos

class StopInfoProvider(
    private val locationProvider: LocationProvider,
    private val configuration: StopInfoProviderConfiguration,
    private val gisProvider: GisProvider
) : Provider(), Provider.Listener {
    protected override val logTag = "Provider.StopInfo"

    private var lastLocation: Event? = null

    private var snappedStopInfo: Event.StopInfo? = null

    private var timer: Timer? = null

    /**
     * Computed once, on first use, from the beacons known at that moment; only read when GPS
     * snapping on stops with beacons is disabled.
     */
    private val beaconGlobalIds: HashSet<String> by lazy {
        gisProvider.beaconProvider.beacons.map { it.globalId }.toHashSet()
    }

    override fun start() {
        super.start()
        // Returning early when already running keeps the listener from being registered twice.
        if (this.isRunning) {
            return
        }

        this.locationProvider.addListener(this)
        this.isRunning = true
    }

    override fun stop() {
        super.stop()
        this.cancelStopLostTimer()
        this.locationProvider.removeListener(this)
        this.snappedStopInfo = null
        this.lastLocation = null
        this.isRunning = false
    }

    /**
     * Create a timer with deadline after 3sec
     */
    private fun startStopLostTimer() {
        // Any earlier deadline is cancelled first, so at most one timer is held at a time.
        this.cancelStopLostTimer()
        // start a "deadline" to come before next location request
        this.timer = Timer(
            "Tracking.StopLost.LocationUpdate.DeadLine",
            3.0,
            {
                // keepRunning is true only while a snapped stop and a last location exist and that
                // location is not yet too old.
                var keepRunning = true
                if (this.lastLocation != null) {
                    val snappedStopInfo = this.snappedStopInfo
                    val event = this.lastLocation
                    // With a 30 s timeout and a last location 31 s old, stop lost is sent; at 10 s
                    // old, keepRunning stays true.
                    if (snappedStopInfo == null || event == null) {
                        keepRunning = false
                    } else if ((DateTime().minus(event.datetime))
                            .toDuration(DurationUnit.SECONDS) > this.configuration.stopLostLocationTimeOut
                    ) {
                        this.logger.info("Location.Deadline") { "sending stop lost" }
                        this.sendStopLost(snappedStopInfo)
                        keepRunning = false
                    }
                } else {
                    keepRunning = false
                }
                keepRunning
            })
    }

    /**
     * Cancels the "deadline" timer if existing
     */
    private fun cancelStopLostTimer() {
        this.timer?.let {
            it.cancel()
            this.timer = null
        }
    }

    override fun onProviderUpdate(provider: Provider, event: Event) {
        if (event.action == Event.Action.LocationUpdate) {
            // Stored for every source, including ignored ones, because the deadline timer only
            // checks how fresh the last location is.
            this.lastLocation = event
            when (event.location?.source) {
                "gps" -> this.onLocationUpdate(event)
                "beacon" -> this.onBeaconUpdate(event)
                else -> {
                    //ignore other sources
                }
            }
        } else if (event.action == Event.Action.LocationUnknown) {
            // A LocationUnknown with no snapped stop produces no event.
            this.snappedStopInfo ?: return
            this.sendStopLost(this.snappedStopInfo!!)
        }
    }

    private fun onLocationUpdate(event: Event) {
        // Only reached for gps-sourced updates, which are assumed to carry a location.
        val location = event.location!!
        val snappedStopInfo = this.snappedStopInfo
        val mrcvLocation = location.wgs84?.toMRCV()
        if (mrcvLocation == null) {
            return
        }
        val snapped = this.snappedStopInfos(mrcvLocation)
        // Only fixes with an accuracy below 600 may find or switch stops; less accurate fixes can
        // only drop the current one.
        if (location.accuracy != null && location.accuracy < 600) {
            // For example, with no snapped stop and a fix near two stops, StopFound lists both and
            // the first becomes the snapped stop.
            if (snappedStopInfo == null) {
                if (snapped.any()) {
                    this.sendStopFound(snapped)
                }
                return
            }

            //Current location contains stopArea -> return
            if (snapped.containsStopArea(snappedStopInfo)){
                return
            }

            //Current location does not contains stopArea but stop -> change snappedStopInfo
            if (snapped.containsStop(snappedStopInfo)) {
                this.sendStopUpdate(snapped)
                return
            }

            //Current location does not contains stop at all -> searching for another stop
            this.sendStopLost(snappedStopInfo)
            if (snapped.any()) {
                this.sendStopFound(snapped)
            }
            return

        }
        //accuracy not available or too low
        if (snappedStopInfo != null) {
            //if current stop is not included in the snap list, send stop lost
            if (!snapped.containsStop(snappedStopInfo)) {
                this.sendStopLost(snappedStopInfo)
            }
        }
    }


    private fun onBeaconUpdate(event: Event) {
        val snappedStopInfo = this.snappedStopInfo
        val beaconInfo = event.beaconInfo?.firstOrNull()
        if (beaconInfo != null) {
            val stopByBeaconInfo =
                gisProvider.stopProvider.getStopByAreaId(beaconInfo.globalId, beaconInfo.coord).toEventStopInfo()
            if (stopByBeaconInfo == null) {
                if (snappedStopInfo != null) {
                    this.sendStopLost(snappedStopInfo)
                }
                return
            }
            if (snappedStopInfo == null) {
                this.sendStopFound(stopByBeaconInfo)
                return
            }
            // The same stop id as before means the stop is unchanged, so no event is sent.
            if (stopByBeaconInfo.id != null && stopByBeaconInfo.id == snappedStopInfo.id) {
                return
            }
            if (stopByBeaconInfo.parentId != null && stopByBeaconInfo.parentId == snappedStopInfo.parentId) {
                this.sendStopUpdate(stopByBeaconInfo)
                return
            }
            // Lost is sent before found, so listeners see the old stop leave before the new one
            // arrives.
            this.sendStopLost(snappedStopInfo)
            this.sendStopFound(stopByBeaconInfo)
        }
    }

    private fun sendStopLost(stopInfo:Event.StopInfo) {
        this.sendStopLost(listOf(stopInfo))
    }

    private fun sendStopLost(stopInfo: List<Event.StopInfo>) {
        this.sendEvent(
            Event(
                action = Event.Action.StopLost,
                stopInfo = stopInfo
            )
        )
        // Clearing the snapped stop and its timer also ends the deadline check, because the timer
        // callback returns false without a snapped stop.
        this.snappedStopInfo = null
        this.cancelStopLostTimer()
    }

    private fun sendStopFound(stopInfo: Event.StopInfo) {
        this.sendStopFound(listOf(stopInfo))
    }

    private fun sendStopFound(stopInfo: List<Event.StopInfo>) {
        this.sendEvent(
            Event(
                action = Event.Action.StopFound,
                stopInfo = stopInfo
            )
        )
        // The list must be non-empty; every caller either checks any() first or passes a single
        // stop.
        this.snappedStopInfo = stopInfo[0]
        if (this.configuration.generateStopLostAfterLocationTimeOut) this.startStopLostTimer()
    }

    private fun sendStopUpdate(stopInfo: Event.StopInfo) {
        this.sendStopUpdate(listOf(stopInfo))
    }

    private fun sendStopUpdate(stopInfo: List<Event.StopInfo>) {
        this.sendEvent(
            Event(
                action = Event.Action.StopUpdate,
                stopInfo = stopInfo
            )
        )
        this.snappedStopInfo = stopInfo[0]
    }

    /**
     * @param maxDistance default Double.MAX_VALUE
     */
    fun getNearbyStops(coord: Coordinate2d, num: Int, maxDistance: Double = Double.MAX_VALUE): StopSearchResult {
        // Results are limited to num entries after the distance filter is applied.
        return gisProvider.stopProvider.getNearbyAreas(coord, maxDistance).limit(num)
    }

    /**
     * @param maxDistance default 30
     */
    private fun snapped(coord: Coordinate2d, maxDistance: Double = 30.0): StopSearchResult {
        return gisProvider.stopProvider.getNearbyAreas(coord, maxDistance)
    }

    private fun snappedStopInfos(mrcvLocation: Coordinate2d): List<Event.StopInfo> {
        val snapped = this.snapped(mrcvLocation)
        return if (!this.configuration.allowGpsSnapOnStopsWithBeacon) {
            // Areas whose ids match a beacon's globalId are removed, so GPS never snaps to those
            // stops and they are only found through beacon updates.
            snapped.removeAreaIds(this.beaconGlobalIds)
        } else {
            snapped
        }.toEventStopInfos()
    }

    fun List<Event.StopInfo>.containsStopArea(info: Event.StopInfo): Boolean {
        // Matches on id when the given stop has one, and otherwise falls back to parentId.
        return this.any{ (if(info.id != null) it.id == info.id else it.parentId == info.parentId) }
    }

    private fun List<Event.StopInfo>.containsStop(info: Event.StopInfo): Boolean {
        // Matches on parentId only, so any stop sharing the parent counts as the same stop.
        return this.any { it.parentId == info.parentId }
    }
}
