package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.tracking.Event

/**
 * Leaving the vehicle at a stop that is no transfer station ends the trip there: the user is
 * checked out at that stop.
 */
class ExitVehicleBeOutRule : Rule() {

    override fun onEvent(event: Event): Hit? {
        val stop = currentStop
        if (event.action != Event.Action.VehicleLost || stop == null || stop.isTransferStation) return null

        return Hit(
            code = NotificationCode.ExitVehicleNoTransitStationBeOut,
            stop = stop.asStop(),
            dateTime = event.datetime,
        )
    }
}
