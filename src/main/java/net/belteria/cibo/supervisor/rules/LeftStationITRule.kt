package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * Left station by individual transport: with a stop lost and the latest route answer off the public
 * transport tracks, whichever comes first, it warns that the user is checked out at that stop in two
 * minutes. Back on a track or at a stop within that time withdraws it; otherwise the user is checked
 * out at the stop, as of when it was lost.
 */
class LeftStationITRule : Rule() {

    private var warnedAt: DateTime? = null
    private var done = false

    override fun onEvent(event: Event): Hit? {
        if (event.action == Event.Action.StopFound || event.routeInfo == true) warnedAt = null
        if (onTrack == false && stopLostAt != null && warnedAt == null && !done) {
            warnedAt = event.datetime
            return Hit(code = NotificationCode.StoppedUsingPublicTransportWarning, stop = lastStop?.asStop())
        }
        return onTick(event.datetime)
    }

    override fun onTick(now: DateTime): Hit? {
        val warnedAt = warnedAt ?: return null
        if (done || now.minus(warnedAt) < DELAY) return null
        done = true

        return Hit(
            code = NotificationCode.StoppedUsingPublicTransportBeOut,
            stop = lastStop?.asStop(),
            dateTime = stopLostAt,
        )
    }

    companion object {
        /** Seconds from the warning to the check-out, as the warning text says. */
        const val DELAY = 120
    }
}
