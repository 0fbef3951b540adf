package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * The travel has stopped: after a stop is lost, the user stays within RADIUS metres away from any
 * stop for DURATION minutes. The user is then checked out at that stop, as of when it was lost.
 */
class StoppedTravelBeOut : Rule() {

    private var anchor: Coordinate? = null
    private var anchorTime: DateTime? = null
    private var done = false

    override fun onEvent(event: Event): Hit? {
        val coordinate = event.location?.wgs84
        if (event.action == Event.Action.LocationUpdate && coordinate != null) {
            if (anchor == null || anchor!!.distance(coordinate) > RADIUS) {
                anchor = coordinate
                anchorTime = event.datetime
            }
        }
        return onTick(event.datetime)
    }

    override fun onTick(now: DateTime): Hit? {
        val anchorTime = anchorTime ?: return null
        val stopLostAt = stopLostAt ?: return null
        val since = if (anchorTime > stopLostAt) anchorTime else stopLostAt
        if (done || now.minus(since) < DURATION * 60) return null
        done = true

        return Hit(
            code = NotificationCode.StoppedUsingPublicTransportBeOut,
            stop = lastStop?.asStop(),
            dateTime = stopLostAt,
        )
    }

    companion object {
        const val RADIUS = 100.0
        const val DURATION = 15
    }
}
