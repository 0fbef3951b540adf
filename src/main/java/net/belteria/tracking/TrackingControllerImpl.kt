/*
 * Forwards events from a fixed list of providers to registered listeners, gated by a running flag.
 * At construction the controller registers itself as a listener on each provider. start sets the
 * flag, emits the start event, then starts the providers. stop and pause do the reverse: they stop
 * the providers, emit a Stop event, and only then clear the flag. Every outgoing event is
 * restamped with the current time.
 */
package net.belteria.tracking

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.UUID
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.ProviderType.*
import net.belteria.tracking.providers.LocationProvider
import net.belteria.tracking.providers.Provider
import net.belteria.tracking.providers.altitudeInfo.AltitudeInfoProvider
import net.belteria.tracking.providers.batteryInfo.BatteryInfoProvider
import net.belteria.tracking.providers.location.FusedLocationProvider
import net.belteria.tracking.providers.location.SystemLocationProvider
import net.belteria.tracking.providers.routeInfo.RouteInfoProvider
import net.belteria.tracking.providers.stopInfo.StopInfoProvider
import net.belteria.tracking.providers.vehicleInfo.ivanto.IvantoVehicleInfoProvider

internal class TrackingControllerImpl(
    override val gisProvider: GisProvider,
    private val providers: List<Provider>,
) : TrackingController, Provider.Listener {

    companion object

    /**
     * Only start, stop and pause change this flag; setProviderStatus leaves it alone.
     */
    private var running = false

    @Suppress("PrivatePropertyName")
    private val logger: Logger = Logging.logger("Tracking")

    /**
     * Holds no duplicates by equality, because addListener checks contains first.
     */
    private val listeners = mutableListOf<TrackingController.Listener>()

    override val isRunning: Boolean
        get() = running

    /**
     * Runs once, so each provider reports to onProviderUpdate for this controller's whole
     * lifetime.
     */
    init {
        providers.forEach {
            it.addListener(this)
        }
    }

    override fun addListener(listener: TrackingController.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: TrackingController.Listener) {
        listeners.remove(listener)
    }

    override fun start() {
        // Each call to this overload generates a new trip id.
        start(Event(action = Event.Action.Start, tripId = UUID.random()))
    }

    override fun start(event: Event) {
        // The flag is set before the providers start, so updates they emit inside start() pass the
        // running check.
        running = true
        sendEvent(event)

        providers.forEach {
            it.start()
        }
    }

    override fun stop() {
        // Sends a default Event; stop(event) then forces its action to Stop.
        stop(Event())
    }

    override fun stop(event: Event) {
        logger.debug { "Stopping Controller" }

        providers.forEach {
            it.stop()
        }

        // The copy keeps the caller's other fields, such as tripId, and overrides only the action.
        sendEvent(event.copy(action = Event.Action.Stop))

        // The flag is cleared last, so provider updates that arrive while stopping are still
        // forwarded.
        running = false
    }

    /**
     * Matches stop except that the Stop event is built fresh, carrying none of the caller's
     * fields.
     */
    override fun pause() {
        logger.debug { "Pausing Controller" }

        providers.forEach {
            it.stop()
        }

        sendEvent(Event(action = Event.Action.Stop))

        running = false
    }


    override fun onProviderUpdate(provider: Provider, event: Event) {
        if (running.not()) return
        // LocationUnknown updates are dropped even while running.
        if (event.action == Event.Action.LocationUnknown) return

        sendEvent(event)
    }

    private fun sendEvent(event: Event) {
        // Any timestamp the provider set is replaced with the time of dispatch.
        val actualEvent = event.copy(datetime = DateTime())

        // Iterating over a snapshot lets listeners add or remove themselves inside onUpdate
        // without changing the collection being looped over.
        val unique = listeners.toSet()

        unique.forEach {
            it.onUpdate(actualEvent)
        }
    }

    /**
     * Picks the first provider of the matching class. Location matches any LocationProvider, so it
     * toggles whichever one was built first. A missing type makes this a no-op. Enabling while the
     * controller is stopped starts the provider, but its updates are dropped.
     */
    override fun setProviderStatus(type: ProviderType, enabled: Boolean) {
        val provider = when (type) {
            Location -> providers.find { it is LocationProvider }
            LocationGPS -> providers.find { it is SystemLocationProvider }
            LocationBLE -> providers.find { it is FusedLocationProvider }
            StopInfo -> providers.find { it is StopInfoProvider }
            RouteInfo -> providers.find { it is RouteInfoProvider }
            VehicleInfoIvanto -> providers.find { it is IvantoVehicleInfoProvider }
            AltitudeInfo -> providers.find { it is AltitudeInfoProvider }
            BatteryInfo -> providers.find { it is BatteryInfoProvider }
        }

        if (enabled) {
            provider?.start()
        } else {
            provider?.stop()
        }
    }
}
