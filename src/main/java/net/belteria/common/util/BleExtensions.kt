package net.belteria.common.util

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import kotlin.math.pow

/** Apple's company id, under which iBeacons send their manufacturer data. */
private const val IBEACON_MANUFACTURER_ID = 0x004C

/** iBeacon type and length bytes in front of the UUID. */
private val IBEACON_PREFIX = byteArrayOf(0x02, 0x15)

/**
 * Reads an iBeacon advertisement (02 15, UUID, major, minor, measured power at 1 m); the UUID is
 * upper case with dashes. Null when the result is no iBeacon.
 */
fun ScanResult.toBeacon(): Beacon? {
    val data = scanRecord?.getManufacturerSpecificData(IBEACON_MANUFACTURER_ID) ?: return null
    if (data.size < 23 || data[0] != IBEACON_PREFIX[0] || data[1] != IBEACON_PREFIX[1]) return null

    val buffer = ByteBuffer.wrap(data, 2, 21)
    val uuid = java.util.UUID(buffer.long, buffer.long).toString().uppercase()
    val major = buffer.short.toInt() and 0xFFFF
    val minor = buffer.short.toInt() and 0xFFFF
    val txPower = buffer.get().toInt()

    return Beacon(uuid, major, minor, estimateDistance(txPower, rssi), rssi)
}

/**
 * Log-distance path loss with exponent 2: metres from the measured power at 1 m and the rssi.
 */
private fun estimateDistance(txPower: Int, rssi: Int): Double {
    if (txPower == 0 || rssi == 0) return -1.0
    return 10.0.pow((txPower - rssi) / 20.0)
}

/**
 * A scan filter for iBeacons with this UUID, any major and minor.
 */
fun String.toScanFilter(): ScanFilter {
    val uuid = java.util.UUID.fromString(this)
    val data = ByteBuffer.allocate(18)
        .put(IBEACON_PREFIX)
        .putLong(uuid.mostSignificantBits)
        .putLong(uuid.leastSignificantBits)
        .array()
    val mask = ByteArray(data.size) { 0xFF.toByte() }
    return ScanFilter.Builder()
        .setManufacturerData(IBEACON_MANUFACTURER_ID, data, mask)
        .build()
}
