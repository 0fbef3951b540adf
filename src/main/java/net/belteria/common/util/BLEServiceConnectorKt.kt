@file:JvmName("BLEServiceConnectorKt")

package net.belteria.common.util

/**
 * The factory carries the type's name, so callers construct it like a class; it always returns the
 * Android implementation.
 */
fun BLEServiceConnector(context: Context, callback: (BLEServiceConnectorResult, BLEServiceConnector) -> Unit): BLEServiceConnector =
    AndroidBLEServiceConnector(context, callback)
