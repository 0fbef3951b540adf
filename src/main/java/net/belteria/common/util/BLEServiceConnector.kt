package net.belteria.common.util

/**
 * Writes one value to a characteristic of a BLE device; the callback gets the result.
 */
interface BLEServiceConnector {
    fun writeValue(deviceUUID: String, serviceUUID: String, characteristicUUID: String, value: ByteArray)
}

/**
 * Callers forward the ordinal, so the order is part of the interface.
 */
enum class BLEServiceConnectorResult {
    OK,
    ERR_DEVICE_NOT_FOUND,
    ERR_SERVICE_NOT_FOUND,
    ERR_WRITE_FAILED,
}

/**
 * The factory carries the type's name, so callers construct it like a class; it always returns the
 * Android implementation.
 */
fun BLEServiceConnector(context: Context, callback: (BLEServiceConnectorResult, BLEServiceConnector) -> Unit): BLEServiceConnector =
    AndroidBLEServiceConnector(context, callback)
