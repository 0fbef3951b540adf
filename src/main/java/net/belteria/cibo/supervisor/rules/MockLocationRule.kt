package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.tracking.Event

/**
 * A position from a mock location provider checks the user out at the last stop seen.
 */
class MockLocationRule : Rule() {

    override fun onEvent(event: Event): Hit? {
        if (event.location?.mockLocation != true) return null

        return Hit(
            code = NotificationCode.DetectedMockLocation,
            stop = lastStop?.asStop(),
            dateTime = event.datetime,
        )
    }
}
