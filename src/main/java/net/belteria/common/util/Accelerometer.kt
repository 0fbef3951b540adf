/*
 * Delegates start, stop and the availability check to an implementation built with the context and
 * the update callback.
 */
package net.belteria.common.util

class Accelerometer(context: Context, update: (Data) -> Unit) {

    private val impl = AccelerometerImpl(context, update)

    data class Data(val x: Double, val y: Double, val z: Double)
    fun start() = impl.start()
    fun stop() = impl.stop()
    val isAvailable
        get() = impl.isAvailable
    interface Listener {
        fun onUpdate(data: Data)
    }
}
