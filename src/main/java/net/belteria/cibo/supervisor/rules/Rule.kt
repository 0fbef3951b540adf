package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.util.toStop
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * One check the supervisor runs over the events of a trip. Time is taken from the events'
 * datetime, and from tick for rules that must fire while no event arrives, so a rule can be
 * driven with made events. The base class keeps the stop bookkeeping every rule shares.
 */
abstract class Rule {

    /**
     * What a rule raises: the notification code (which tells whether it forces a check-out or asks
     * whether to continue, see Notification.create), the stop to check out at (null: the check-in
     * stop), the check-out time (null: now) and the durations in minutes the texts show.
     */
    data class Hit(
        val code: NotificationCode,
        val stop: Stop? = null,
        val dateTime: DateTime? = null,
        val maxDuration: Int = 0,
        val currentDuration: Int = 0,
    )

    /** The stop the user is at, from the last StopFound or StopUpdate; null once it is lost. */
    protected var currentStop: Event.StopInfo? = null

    /** The last stop seen on this trip, kept after it is lost. */
    protected var lastStop: Event.StopInfo? = null

    /** When the last stop was lost; null while the user is at a stop. */
    protected var stopLostAt: DateTime? = null

    /** The latest route answer seen on this trip: true on a public transport track, false off it. */
    protected var onTrack: Boolean? = null

    fun update(event: Event): Hit? {
        event.routeInfo?.let { onTrack = it }
        when (event.action) {
            Event.Action.StopFound, Event.Action.StopUpdate -> event.stopInfo?.firstOrNull()?.let {
                currentStop = it
                lastStop = it
                stopLostAt = null
            }
            Event.Action.StopLost -> if (currentStop != null) {
                currentStop = null
                stopLostAt = event.datetime
            }
            else -> {}
        }
        return onEvent(event)
    }

    fun tick(time: DateTime): Hit? = onTick(time)

    protected open fun onEvent(event: Event): Hit? = null

    protected open fun onTick(now: DateTime): Hit? = null

    /** The user answered "continue journey" to a notification this rule raised. */
    open fun onContinueJourney(time: DateTime) {}

    protected fun Event.StopInfo.asStop(): Stop? = runCatching { toStop() }.getOrNull()

    /** Whole minutes from [from] to [to]. */
    protected fun minutes(from: DateTime, to: DateTime): Int = (to.minus(from) / 60).toInt()
}
