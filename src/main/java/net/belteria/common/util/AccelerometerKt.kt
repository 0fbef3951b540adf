@file:JvmName("AccelerometerKt")

package net.belteria.common.util

/**
 * Returns an AndroidAccelerometer; the cast requires it to be an AccelerometerImpl.
 */
fun AccelerometerImpl(context: Context, callback: (Accelerometer.Data) -> Unit): AccelerometerImpl =
    AndroidAccelerometer() as AccelerometerImpl
