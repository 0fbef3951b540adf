/*
 * Wraps the platform barometer implementation behind start, stop and isAvailable, reporting
 * readings as Data, whose one-argument constructor derives estimatedHeight from the pressure with
 * internationalHeightFormula.
 */
package net.belteria.common.util

class Barometer(context: Context, update: (Data) -> Unit) {

    data class Data(val pressure_kPa: Double, val estimatedHeight: Double) {
        constructor(pressure_kPa: Double) : this(pressure_kPa, internationalHeightFormula(pressure_kPa))
    }

    interface Listener {
        fun onUpdate(data: Data)
    }

    private val impl = BarometerImpl(context, update)

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }

    fun isAvailable() : Boolean {
        return impl.isAvailable()
    }
}
