package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * Asks every interval minutes, counted from start, whether the user still travels. Continuing
 * the journey counts the interval again from the answer.
 */
class RemindToCheckOutRule(start: DateTime, private val interval: Double = 60.0) : Rule() {

    private var next = start.plus(interval * 60)

    override fun onEvent(event: Event) = onTick(event.datetime)

    override fun onTick(now: DateTime): Hit? {
        if (now < next) return null
        next = now.plus(interval * 60)

        return Hit(code = NotificationCode.RemindToCheckOut, stop = lastStop?.asStop())
    }

    override fun onContinueJourney(time: DateTime) {
        next = time.plus(interval * 60)
    }
}
