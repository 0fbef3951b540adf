/*
 * Forwards battery-percentage updates from BatteryInfoImpl to the callback; start() and stop()
 * just delegate to it.
 */
package net.belteria.common.util

class BatteryInfo(context: Context, private val callback: (Update) -> Unit) {

    class Update(
        val percentage: Int
    )

    private val actualImpl = BatteryInfoImpl(context) {
        callback(it)
    }

    fun start() {
        actualImpl.start()
    }

    fun stop() {
        actualImpl.stop()
    }
}
