/*
 * Turns each location or stop event into a checkout hit once it falls outside the area of
 * validity, and remembers the last coordinate judged valid. The hit names the border stop closest
 * to that coordinate. A nearby-stop query then swaps in the provider's own record for the same
 * global id when it finds one.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.util.toStopInfo
import net.belteria.common.geo.Coordinate
import net.belteria.gisprovider.stops.StopProvider
import net.belteria.tracking.Event

/**
 * Like ValidPositionRule, but the user is checked out at the border stop nearest to the last
 * position inside the area, taken from the GIS data where it is found there.
 */
class ValidPositionBorderStopRule(
    private val areaOfValidity: Configuration.AreaOfValidity,
    private val borderStops: List<Stop>,
    private val stopProvider: StopProvider,
) : Rule() {

    /**
     * Kept across events. It stays null until the first valid event, so an invalid first event
     * measures from its own coordinate.
     */
    private var lastValidCoordinate: Coordinate? = null

    override fun onEvent(event: Event): Hit? {
        val location = event.location?.wgs84
        val stopInfo = event.stopInfo?.firstOrNull()
        val coordinate: Coordinate
        val isValid: Boolean
        when {
            event.action == Event.Action.LocationUpdate && location != null -> {
                coordinate = location
                isValid = areaOfValidity.isAllowed(location, event.location?.accuracy ?: 0)
            }
            (event.action == Event.Action.StopFound || event.action == Event.Action.StopUpdate) && stopInfo?.coordinate != null -> {
                coordinate = stopInfo.coordinate!!
                // Ignored stops count as valid here, so they also move lastValidCoordinate.
                isValid = areaOfValidity.isIgnored(stopInfo) || areaOfValidity.isAllowed(stopInfo)
            }
            else -> return null
        }
        // Every invalid event yields a hit, and nothing here suppresses repeats.
        if (isValid) {
            lastValidCoordinate = coordinate
            return null
        }

        val from = lastValidCoordinate ?: coordinate
        // Border stops without a position are skipped. With none left, borderStop is null and the
        // hit carries no stop.
        val borderStop = borderStops.filter { it.wgs84 != null }.minByOrNull { it.wgs84!!.distance(from) }

        // The lookup searches 1000.0 around the border stop. Without a match on globalId, the
        // configured stop itself is used.
        return Hit(
            code = NotificationCode.LeftValidTrafficNetwork,
            stop = borderStop?.let { stop ->
                stopProvider.getNearbyStops(stop.wgs84!!, 1000.0).stops
                    .firstOrNull { it.id == stop.globalId }?.toStopInfo()?.asStop() ?: stop
            },
            dateTime = event.datetime,
        )
    }
}
