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
