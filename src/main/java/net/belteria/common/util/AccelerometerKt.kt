@file:JvmName("AccelerometerKt")

package net.belteria.common.util

/**
 * The platform factory always returns the Android accelerometer implementation.
 */
fun AccelerometerImpl(context: Context, callback: (Accelerometer.Data) -> Unit): AccelerometerImpl =
    AndroidAccelerometer(context, callback)
