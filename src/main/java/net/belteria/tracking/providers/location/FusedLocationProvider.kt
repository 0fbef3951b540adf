/*
 * Merges a GPS provider and a beacon provider into one location stream. It registers itself as a
 * listener on both at construction, and starts and stops them together. It always relays beacon
 * events, but relays GPS events only while the beacon provider has no current location. The last
 * relayed location is cached and returned by currentLocation().
 */
package net.belteria.tracking.providers.location

import net.belteria.tracking.Event
import net.belteria.tracking.providers.LocationProvider
import net.belteria.tracking.providers.Provider
import net.belteria.tracking.providers.beaconInfo.BeaconInfoProvider

/**
 * Combination of GPS and BLE location sources.
 *
 * Prefer BLE information if available. Otherwise route GPS information.
 */
internal class FusedLocationProvider(
    private val gpsProvider: LocationProvider,
    private val beaconProvider: BeaconInfoProvider
) : LocationProvider(), Provider.Listener {

    override val logTag: String = "Provider.FusedLocation"
    private var lastLocation: Event.Location? = null

    init {
        gpsProvider.addListener(this)
        beaconProvider.addListener(this)
    }

    override fun start() {
        super.start()
        // super.start() runs before the running check, so it is called on every start, while the
        // inner providers start only once until stop clears isRunning.
        if (isRunning) return
        gpsProvider.start()
        beaconProvider.start()
        isRunning = true
    }

    override fun stop() {
        super.stop()
        gpsProvider.stop()
        beaconProvider.stop()
        isRunning = false
    }

    override fun currentLocation(): Event.Location? = lastLocation

    override fun onProviderUpdate(provider: Provider, event: Event) {
        // If LocationUnkown was send from BLE provider first try to use GPS
        if (event.action == Event.Action.LocationUnknown && provider == beaconProvider) {
            logger.trace { "Received ${event.action.jsonKey}: $event" }
            // A beacon LocationUnknown is replaced by a LocationUpdate built from the GPS
            // provider's current fix when one exists; lastLocation is left unchanged on this path
            // in both branches.
            gpsProvider.currentLocation()?.let {
                val locEvent = Event(
                    location = it,
                    action = Event.Action.LocationUpdate
                )
                logger.trace { "Sending available gps location: $locEvent" }
                sendEvent(locEvent)
            } ?: run {
                logger.trace { "No valid GPS location available. sending ${event.action.jsonKey} event" }
                sendEvent(event)
            }
            return
        }

        // handle all BLE events first
        if (provider == beaconProvider) {
            logger.trace { "Sending BLE event: $event" }
            // Any other beacon event overwrites the cached location, even one that carries no
            // location.
            lastLocation = event.location
            sendEvent(event)
            return
        }

        // only handle GPS info if there is no BLE location available
        if (provider == gpsProvider && beaconProvider.currentLocation() == null) {
            logger.trace { "Sending GPS event: $event" }
            // GPS events that arrive while a beacon location exists are neither cached nor sent.
            lastLocation = event.location
            sendEvent(event)
        }
    }
}
