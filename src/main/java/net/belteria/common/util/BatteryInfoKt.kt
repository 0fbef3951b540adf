@file:JvmName("BatteryInfoKt")

package net.belteria.common.util

/**
 * The platform factory always returns the Android battery implementation.
 */
fun BatteryInfoImpl(context: Context, callback: (BatteryInfo.Update) -> Unit): BatteryInfoImpl {
    return AndroidBatteryInfoImpl(context, callback)
}
