@file:JvmName("BarometerKtJvm")

package net.belteria.common.util

/**
 * The platform factory always returns the Android barometer implementation.
 */
fun BarometerImpl(context: Context, update: (Barometer.Data) -> Unit): BarometerImpl {
    return AndroidBarometerImpl(context, update)
}
