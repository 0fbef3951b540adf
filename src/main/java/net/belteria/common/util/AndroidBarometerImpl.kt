/*
 * Reads the device's pressure sensor and passes each reading, divided by 10, to the update
 * callback as Barometer.Data. start and stop register and unregister one shared listener, and both
 * do nothing when no pressure sensor was found. isAvailable reports whether one was found.
 */
package net.belteria.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class AndroidBarometerImpl(context: Context, update: (Barometer.Data) -> Unit) :
    BarometerImpl {

    private val sensorManager =
        context.getCtx().getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager

    /**
     * Null on devices without a pressure sensor, which is why every method checks it first.
     */
    private val pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

    private val listener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            // Android reports pressure in hPa, so dividing by 10 gives kPa; for example, 1013.25
            // becomes 101.325.
            val p = event.values[0].toDouble() / 10
            update(Barometer.Data(p))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun start() {
        pressureSensor ?: return
        sensorManager.registerListener(listener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun stop() {
        pressureSensor ?: return
        sensorManager.unregisterListener(listener, pressureSensor)
    }

    override fun isAvailable(): Boolean {
        return pressureSensor != null
    }
}
