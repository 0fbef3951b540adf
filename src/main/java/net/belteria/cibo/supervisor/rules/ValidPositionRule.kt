package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.tracking.Event

/**
 * A position or a stop outside the area of validity checks the user out at the last stop seen
 * inside it. Stops the area ignores are not judged.
 */
class ValidPositionRule(private val validPolygon: Configuration.AreaOfValidity) : Rule() {

    private var lastValidStop: Event.StopInfo? = null

    override fun onEvent(event: Event): Hit? {
        val location = event.location?.wgs84
        val stopInfo = event.stopInfo?.firstOrNull()
        val isValid = when {
            event.action == Event.Action.LocationUpdate && location != null ->
                validPolygon.isAllowed(location, event.location?.accuracy ?: 0)
            (event.action == Event.Action.StopFound || event.action == Event.Action.StopUpdate) && stopInfo != null ->
                validPolygon.isIgnored(stopInfo) || validPolygon.isAllowed(stopInfo).also { if (it) lastValidStop = stopInfo }
            else -> true
        }
        if (isValid) return null

        return Hit(
            code = NotificationCode.LeftValidTrafficNetwork,
            stop = lastValidStop?.asStop(),
            dateTime = event.datetime,
        )
    }
}
