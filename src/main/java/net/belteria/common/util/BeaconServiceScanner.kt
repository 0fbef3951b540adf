package net.belteria.common.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.belteria.common.logger.Logging
import kotlin.coroutines.suspendCoroutine

/**
 * A BLE device advertising one of the scanned services. [uuid] is the device's MAC address, the
 * form BLEServiceConnector looks devices up by; equality is by [uuid] only.
 */
class BeaconService(
    val uuid: String,
    val rssi: Int,
    val advertisementData: AdvertisementData?,
) {
    /**
     * The first manufacturer-specific data of the advertisement, led by its company id
     * (little-endian, as sent over the air).
     */
    class AdvertisementData(val byteArray: ByteArray?)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BeaconService) return false
        return uuid == other.uuid
    }

    override fun hashCode(): Int = uuid.hashCode()

    override fun toString(): String = "BeaconService(uuid=$uuid, rssi=$rssi)"
}

/**
 * Scans for devices advertising one of the service [uuids] and reports the devices seen in each
 * interval of [scanIntervalInSeconds] to the [listener], on the main thread.
 */
class BeaconServiceScanner(
    uuids: List<String>,
    private val context: Context,
    private val listener: Listener,
    private val scanIntervalInSeconds: Int,
) {
    interface Listener {
        fun onScanFinished(services: Set<BeaconService>)
    }

    private val logger = Logging.logger("BeaconServiceScanner")
    private val scope = MainScope()
    private var job: Job? = null

    private val filters = uuids.map { ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build() }

    /**
     * The latest sighting per device in the running interval.
     */
    private val found = mutableMapOf<String, BeaconService>()

    private val scanner
        get() = (context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?)
            ?.adapter?.bluetoothLeScanner

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            val manufacturerData = result.scanRecord?.manufacturerSpecificData
            val bytes = if (manufacturerData != null && manufacturerData.size() > 0) {
                val id = manufacturerData.keyAt(0)
                byteArrayOf(id.toByte(), (id shr 8).toByte()) + manufacturerData.valueAt(0)
            } else {
                null
            }
            val service = BeaconService(result.device.address, result.rssi, BeaconService.AdvertisementData(bytes))
            synchronized(found) { found[service.uuid] = service }
        }

        override fun onScanFailed(errorCode: Int) {
            logger.error { "Scan failed with errorCode $errorCode" }
        }
    }

    fun start() {
        job = scope.launch {
            if (!requestPermission()) {
                logger.error { "Missing permission BLUETOOTH_SCAN" }
                return@launch
            }
            val scanner = scanner ?: run {
                logger.error { "No bluetooth adapter present." }
                return@launch
            }
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
            scanner.startScan(filters, settings, callback)
            while (true) {
                delay(scanIntervalInSeconds * 1000L)
                val services = synchronized(found) { found.values.toSet().also { found.clear() } }
                listener.onScanFinished(services)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Without the scan permission (denied at start) stopScan throws; there is no scan to stop.
        runCatching { scanner?.stopScan(callback) }
    }

    private suspend fun requestPermission(): Boolean {
        // BLUETOOTH_SCAN is a runtime permission only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        if (ContextCompat.checkSelfPermission(context.ctx, Manifest.permission.BLUETOOTH_SCAN)
            == PackageManager.PERMISSION_GRANTED) return true
        return suspendCoroutine { continuation ->
            val intent = Intent(context.ctx, RequestPermissionActivity::class.java)
            intent.putExtra("Permissions", Manifest.permission.BLUETOOTH_SCAN)
            intent.putExtra("RequestCode", RequestPermissionActivity.addContinuation(continuation))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.ctx.startActivity(intent)
        }
    }
}
