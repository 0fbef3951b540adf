package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * The user has not left the location (RADIUS metres) for WARNING minutes: the warning asks whether
 * to continue. LAST_WARNING minutes give the last warning and MAX_DURATION minutes check the user
 * out. Moving on, or continuing the journey, starts the count again.
 */
class MaxStopStayDurationRule : Rule() {

    private var anchor: Coordinate? = null
    private var anchorTime: DateTime? = null
    private var level = 0

    override fun onEvent(event: Event): Hit? {
        val coordinate = event.location?.wgs84
        if (event.action == Event.Action.LocationUpdate && coordinate != null) {
            if (anchor == null || anchor!!.distance(coordinate) > RADIUS) {
                anchor = coordinate
                anchorTime = event.datetime
                level = 0
            }
        }
        return onTick(event.datetime)
    }

    override fun onTick(now: DateTime): Hit? {
        val anchorTime = anchorTime ?: return null
        val stay = minutes(anchorTime, now)
        val newLevel = when {
            stay >= MAX_DURATION -> 3
            stay >= LAST_WARNING -> 2
            stay >= WARNING -> 1
            else -> 0
        }
        if (newLevel <= level) return null
        level = newLevel

        return Hit(
            code = when (newLevel) {
                1 -> NotificationCode.MaxStopStayDurationExceededWarning
                2 -> NotificationCode.MaxStopStayDurationExceededLastWarning
                else -> NotificationCode.MaxStopStayDurationExceeded
            },
            stop = lastStop?.asStop(),
            maxDuration = MAX_DURATION,
            currentDuration = stay,
        )
    }

    override fun onContinueJourney(time: DateTime) {
        anchorTime = time
        level = 0
    }

    companion object {
        const val RADIUS = 200.0
        const val WARNING = 30
        const val LAST_WARNING = 50
        const val MAX_DURATION = 60
    }
}
