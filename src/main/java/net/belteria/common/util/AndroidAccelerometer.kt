/*
 * Feeds readings from Android's SensorManager to the update callback as Accelerometer.Data with
 * three axis values. Callers pair start with stop to begin and end delivery.
 */
package net.belteria.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class AndroidAccelerometer(context: Context, update: (Accelerometer.Data) -> Unit) :
    AccelerometerImpl {

    private val sensorManager =
        context.getCtx().getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager

    /**
     * Null on devices without the sensor. Then start and stop do nothing and isAvailable is false.
     */
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val listener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            // Acceleration along the device axes in m/s², gravity included.
            update(Accelerometer.Data(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble()))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun start() {
        accelerometer ?: return
        // SENSOR_DELAY_NORMAL sets the sampling rate.
        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun stop() {
        accelerometer ?: return
        // Passes the same listener instance that start registered, limited to this sensor.
        sensorManager.unregisterListener(listener, accelerometer)
    }

    override val isAvailable: Boolean
        get() = accelerometer != null
}
