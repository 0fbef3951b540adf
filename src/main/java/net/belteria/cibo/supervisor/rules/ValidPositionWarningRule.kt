package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.util.toPosition
import net.belteria.geojson.Geometry
import net.belteria.geojson.utils.containsPosition
import net.belteria.geojson.utils.distanceTo
import net.belteria.tracking.Event

/**
 * Warns once when a position inside validPolygon comes closer than maxDistance metres to its
 * border. Going back deeper inside than maxDistance arms the warning again.
 */
class ValidPositionWarningRule(private val validPolygon: Geometry, private val maxDistance: Double) : Rule() {

    private var warned = false

    override fun onEvent(event: Event): Hit? {
        if (event.action != Event.Action.LocationUpdate) return null
        val position = event.location?.wgs84?.toPosition() ?: return null
        if (!validPolygon.containsPosition(position)) return null
        if (validPolygon.distanceTo(position) >= maxDistance) {
            warned = false
            return null
        }
        if (warned) return null
        warned = true

        return Hit(code = NotificationCode.LeftValidTrafficNetworkWarning)
    }
}
