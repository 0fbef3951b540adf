package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.tracking.Event

/**
 * Left station by individual transport: with a stop lost and the latest route answer off the public
 * transport tracks, whichever comes first, it suggests checking out. The next stop found arms it again.
 */
class LeftStationITSuggestionRule : Rule() {

    private var suggested = false

    override fun onEvent(event: Event): Hit? {
        if (event.action == Event.Action.StopFound) suggested = false
        if (onTrack != false || stopLostAt == null || suggested) return null
        suggested = true

        return Hit(code = NotificationCode.StoppedUsingPublicTransportSuggestion, stop = lastStop?.asStop())
    }
}
