/*
 * Wraps the platform location controller, filters its fixes and republishes the accepted ones as
 * LocationUpdate events with source "gps". onUpdate decides which fixes to keep and stores the
 * latest in lastLocation. currentLocation reads that same field, but treats the fix as expired
 * after 5 seconds and clears it. stop also clears the stored fix, so the first fix after a restart
 * bypasses the filter.
 */
package net.belteria.tracking.providers.location

import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.SystemLocation
import net.belteria.tracking.Event
import net.belteria.tracking.providers.LocationProvider

/**
 * Cross platform GPS location provider.
 */
class SystemLocationProvider(val context: Context) : LocationProvider(),
    net.belteria.common.util.SystemLocationProvider.Listener {
    override val logTag: String = "SystemLocationProvider"

    private val locationController =
        net.belteria.common.util.SystemLocationProvider(listOf(this), context)
    private var lastLocation: SystemLocation? = null

    override fun start() {
        if (isRunning) return
        locationController.start()
        isRunning = true
    }

    override fun stop() {
        locationController.stop()
        lastLocation = null
        isRunning = false
    }

    override fun currentLocation(): Event.Location? {
        val lastLocation = lastLocation ?: return null

        // Dismiss location if it is older than 5 seconds
        if (DateTime().minus(lastLocation.timeStamp) > 5.0) {
            logger.trace { "currentLocation() lastLocation is older than 5 seconds. Dismiss." }
            // Clearing the field also makes the next onUpdate count as a first fix, so it skips
            // the filter.
            this.lastLocation = null
            return null
        }

        return this.lastLocation?.let { toEventLocation(it) }
    }

    override fun onUpdate(location: SystemLocation) {
        // The first fix, or the first one after stop or expiry, is always accepted and sent.
        val last = lastLocation ?: run {
            lastLocation = location
            sendLocationUpdate()
            return
        }

        val distance = last.wgs84.distance(location.wgs84)
        val timeDiff = location.timeStamp.secondsSince1970 - last.timeStamp.secondsSince1970

        val meaningfulDistance = distance > 5.0
        val meaningfulTime = timeDiff > 10.0
        val lowerAccuracyValue = location.accuracy < last.accuracy

        // Filter updates based on distance, time and accuracy.
        if (!meaningfulDistance && !meaningfulTime && !lowerAccuracyValue) {
            logger.trace { "Dropping location update. Distance $distance m, $timeDiff sec." }
            return
        }

        // keep the previous timestamp for small movements with better accuracy
        if (distance < 1.0 && lowerAccuracyValue) {
            lastLocation = location.copy(timeStamp = last.timeStamp)
        } else {
            lastLocation = location
        }

        sendLocationUpdate()
    }

    private fun sendLocationUpdate() {
        sendEvent(
            Event(
                location = lastLocation?.let { toEventLocation(it) },
                action = Event.Action.LocationUpdate
            )
        )
    }

    /**
     * Accuracy is truncated to an integer by toInt.
     */
    private fun toEventLocation(location: SystemLocation): Event.Location = Event.Location(
        wgs84 = location.wgs84,
        accuracy = location.accuracy.toInt(),
        altitude = location.altitude,
        level = location.level,
        speed = location.speed,
        source = "gps",
        mockLocation = location.isMockLocation
    )
}
