package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.tracking.Event

/**
 * Judges the stops found against the nets of the area of validity. The first stop outside warns;
 * a second one in a row checks the user out at the last stop inside. A stop inside, or one the
 * area ignores, clears the warning.
 */
class ValidTrafficNetworkRule(private val areaOfValidity: Configuration.AreaOfValidity) : Rule() {

    private var lastValidStop: Event.StopInfo? = null
    private var outsideCount = 0

    override fun onEvent(event: Event): Hit? {
        if (event.action != Event.Action.StopFound) return null
        val stopInfo = event.stopInfo?.firstOrNull() ?: return null
        if (areaOfValidity.isIgnored(stopInfo)) return null
        if (areaOfValidity.isAllowed(stopInfo)) {
            lastValidStop = stopInfo
            outsideCount = 0
            return null
        }

        outsideCount++
        return when (outsideCount) {
            1 -> Hit(code = NotificationCode.LeftValidTrafficNetworkWarning)
            2 -> Hit(
                code = NotificationCode.LeftValidTrafficNetwork,
                stop = lastValidStop?.asStop(),
                dateTime = event.datetime,
            )
            else -> null
        }
    }
}
