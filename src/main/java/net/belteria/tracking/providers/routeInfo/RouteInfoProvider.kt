/*
 * Listens to a location provider and turns each new coordinate into a RouteUpdate event built from
 * the GIS link provider's isOnTrack result. Starting and stopping this provider also starts and
 * stops the location source. Events are emitted only when the route info differs from the last one
 * sent.
 */
package net.belteria.tracking.providers.routeInfo

import net.belteria.common.geo.Coordinate
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import net.belteria.tracking.providers.LocationProvider
import net.belteria.tracking.providers.Provider

internal class RouteInfoProvider(
    private val locationProvider: LocationProvider,
    private val gisProvider: GisProvider
) : Provider(), Provider.Listener {
    override val logTag: String = "Provider.LinkInfo"

    private var lastCoordinate: Coordinate = Coordinate(0.0, 0.0)
    private var lastEvent = Event()

    init {
        locationProvider.addListener(this)
    }

    override fun start() {
        super.start()
        if (isRunning) return
        locationProvider.start()
        isRunning = true
    }

    override fun stop() {
        super.stop()
        locationProvider.stop()
        // Only the coordinate is reset; lastEvent survives a restart, so unchanged route info is
        // not sent again.
        lastCoordinate = Coordinate(0.0, 0.0)
        isRunning = false
    }

    override fun onProviderUpdate(provider: Provider, event: Event) {
        val wgs84 = event.location?.wgs84 ?: return
        // Identical consecutive coordinates are skipped before the GIS lookup, and events without
        // a location are ignored.
        if (wgs84 == lastCoordinate) return
        lastCoordinate = wgs84

        val linkInfo = gisProvider.linkProvider.isOnTrack(wgs84)

        // lastEvent is replaced only when an event is sent, so the comparison is always against
        // the last emitted route info.
        if (lastEvent.routeInfo == null || lastEvent.routeInfo != linkInfo) {
            lastEvent = Event(
                routeInfo = linkInfo,
                action = Event.Action.RouteUpdate
            )
            sendEvent(lastEvent)
        }
    }
}
