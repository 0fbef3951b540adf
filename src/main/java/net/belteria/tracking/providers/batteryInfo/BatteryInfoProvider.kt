/*
 * Relays battery readings as BatteryUpdate events, but only when the percentage differs from the
 * last one sent.
 */
package net.belteria.tracking.providers.batteryInfo

import net.belteria.common.util.BatteryInfo
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.providers.Provider

class BatteryInfoProvider(context: Context) : Provider() {
    override val logTag: String = "Provider.BatteryInfo"
    /**
     * Starting at -1 means the first real reading differs and is sent. stop does not reset this
     * value, so an unchanged percentage after a restart is not sent again.
     */
    private var lastPercentage = -1
    private val batteryInfo = BatteryInfo(context) {
        if (it.percentage != lastPercentage) {
            lastPercentage = it.percentage
            sendEvent(Event(
                    action = Event.Action.BatteryUpdate,
                    battery = Event.BatteryInfo(lastPercentage)
            ))
        }
    }

    override fun start() {
        super.start()
        if (isRunning) return
        batteryInfo.start()
        isRunning = true
    }

    override fun stop() {
        super.stop()
        batteryInfo.stop()
        isRunning = false
    }
}
