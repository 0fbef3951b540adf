package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.tracking.Event

/**
 * Leaving the vehicle at a stop that is no transfer station suggests checking out, once per stop.
 */
class ExitVehicleBeOutSuggestionRule : Rule() {

    private var suggested = false

    override fun onEvent(event: Event): Hit? {
        if (event.action == Event.Action.StopFound) suggested = false
        val stop = currentStop
        if (event.action != Event.Action.VehicleLost || stop == null || stop.isTransferStation || suggested) return null
        suggested = true

        return Hit(code = NotificationCode.ExitVehicleNoTransitStationSuggestion, stop = stop.asStop())
    }
}
