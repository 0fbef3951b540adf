/*
 * Turns barometer readings into AltitudeUpdate events and drops readings that come too soon or
 * change height too little. start does nothing if the provider is already running. It also does
 * nothing if the barometer is unavailable, and then isRunning stays false.
 */
package net.belteria.tracking.providers.altitudeInfo

import kotlin.math.abs
import net.belteria.common.util.Barometer
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event
import net.belteria.tracking.providers.Provider

class AltitudeInfoProvider(context: Context) : Provider() {
    private val barometer = Barometer(context) { altimeterUpdate(it) }
    private var lastSentValue = Barometer.Data(0.0, 0.0)
    private var lastSentDateTime = DateTime()
    override val logTag: String = "Provider.Barometer"

    override fun start() {
        super.start()
        if(isRunning) return
        if (!barometer.isAvailable()) {
            logger.debug("start()") { "Not available" }
            return
        }
        // Resetting to zero height means the first reading after a restart passes the height
        // check, unless that reading is within 0.15 of zero.
        lastSentValue = Barometer.Data(0.0, 0.0)
        barometer.start()
        isRunning = true
    }

    override fun stop() {
        super.stop()
        barometer.stop()
        isRunning = false
    }

    private fun altimeterUpdate(data: Barometer.Data) {
        // Throttle updates: at most one every 2 seconds and only on a noticeable height change
        if (abs(DateTime().minus(lastSentDateTime)) < 2.0) return
        // Example: if the last sent height is 100.00, a new 100.10 differs by 0.10 and is dropped,
        // while 100.20 differs by 0.20 and is sent.
        if (abs(data.estimatedHeight - lastSentValue.estimatedHeight) <= 0.15) return

        lastSentValue = data
        lastSentDateTime = DateTime()
        sendEvent(Event(
                action = Event.Action.AltitudeUpdate,
                altitude = Event.Altitude(
                        data.pressure_kPa,
                        data.estimatedHeight
                )
        ))
    }
}
