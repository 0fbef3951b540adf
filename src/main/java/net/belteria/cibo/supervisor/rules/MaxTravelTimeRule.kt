package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * The ticket is valid from ticketValidFrom to ticketValidTo. A warning comes WARNING minutes before
 * the end, a last warning LAST_WARNING minutes before it, and at the end the user is checked out at
 * the last stop seen.
 * Each fires once; a later level passed on the same update wins over the earlier ones.
 */
class MaxTravelTimeRule(
    private val ticketValidFrom: DateTime,
    private val ticketValidTo: DateTime,
) : Rule() {

    private var level = 0

    override fun onEvent(event: Event) = check(event.datetime)

    override fun onTick(now: DateTime) = check(now)

    private fun check(time: DateTime): Hit? {
        val left = ticketValidTo.minus(time)
        val newLevel = when {
            left <= 0 -> 3
            left <= LAST_WARNING * 60 -> 2
            left <= WARNING * 60 -> 1
            else -> 0
        }
        if (newLevel <= level) return null
        level = newLevel

        return Hit(
            code = when (newLevel) {
                1 -> NotificationCode.MaxTravelTimeExceededWarning
                2 -> NotificationCode.MaxTravelTimeExceededLastWarning
                else -> NotificationCode.MaxTravelTimeExceeded
            },
            stop = lastStop?.asStop(),
            dateTime = if (newLevel == 3) ticketValidTo else null,
            maxDuration = minutes(ticketValidFrom, ticketValidTo),
            currentDuration = minutes(ticketValidFrom, time),
        )
    }

    companion object {
        const val WARNING = 30
        const val LAST_WARNING = 10
    }
}
